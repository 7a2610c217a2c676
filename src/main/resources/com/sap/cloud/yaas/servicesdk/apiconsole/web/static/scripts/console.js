// Loads the RAML named by the page's ?raml= parameter, relative to the page, and shows its text.
(function () {
  var raml = new URLSearchParams(window.location.search).get('raml');
  var out = document.getElementById('raml');
  if (!raml) {
    out.textContent = 'No RAML given (?raml=).';
    return;
  }
  var url = new URL(raml, window.location.href);
  document.getElementById('source').textContent = url.href;
  fetch(url).then(function (response) {
    if (!response.ok) {
      throw new Error(response.status + ' ' + response.statusText);
    }
    return response.text();
  }).then(function (text) {
    out.textContent = text;
  }, function (error) {
    out.textContent = 'Cannot load ' + url.href + ': ' + error.message;
  });
}());
