// Plain reader runtime: shows the file's name and, for pptx, its slide count (read by the worker).
(function () {
  var post = function (state) { window.webkit.messageHandlers.FileReader.postMessage({ state: state }); };
  var step = function (state) { return function () { throw state; }; };
  var copy = document.getElementById('copy');
  window.fileReaderSetLocale = function (v) { copy.textContent = v.copyLabel; copy.hidden = false; };
  copy.onclick = function () { navigator.clipboard.writeText(document.getElementById('name').textContent); };
  post('loading');
  fetch('/meta.json').then(function (r) { return r.json(); }).catch(step('error:metadata')).then(function (meta) {
    document.getElementById('name').textContent = meta.filename;
    window.fileReaderSetLocale(meta);
    return fetch('/source').then(function (r) { return r.arrayBuffer(); }).catch(step('error:source'));
  }).then(function (data) {
    return new Promise(function (resolve, reject) {
      var worker = new Worker('pptx.worker.js');
      worker.onerror = function () { reject('error:worker'); };
      worker.onmessage = function (e) { e.data.error ? reject(e.data.error) : resolve(e.data.slides); };
      worker.postMessage(data, [data]);
    });
  }).then(function (slides) {
    document.getElementById('info').textContent = slides + ' slides';
    post('ready');
  }).catch(function (e) { post(typeof e === 'string' ? e : 'error:render'); });
})();
