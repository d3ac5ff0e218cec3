// Added by the app once the page has loaded: lets a Google Play reviewer start and end review access.
(() => {
  const controls = document.getElementById('proControls');
  const start = document.createElement('button');
  const end = document.createElement('button');
  start.textContent = 'Reviewer access';
  end.textContent = 'End review access';
  start.onclick = () => MapReplayAndroid.postMessage(JSON.stringify({ action: 'reviewAccess' }));
  end.onclick = () => MapReplayAndroid.postMessage(JSON.stringify({ action: 'endReviewAccess' }));
  controls.append(start, end);
  const show = status => { end.hidden = !(status && status.reviewer); };
  const receive = window.receiveAndroidPro;
  window.receiveAndroidPro = status => { receive(status); show(status); };
  show(window.androidProStatus);
})();
