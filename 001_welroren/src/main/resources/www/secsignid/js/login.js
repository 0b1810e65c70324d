// Sends the login form of the dashboard as JSON to the form's action and follows the redirect of the answer.
document.addEventListener('DOMContentLoaded', function () {
  var form = document.getElementById('loginform');
  if (!form) {
    return;
  }
  form.addEventListener('submit', function (event) {
    event.preventDefault();
    var data = {};
    new FormData(form).forEach(function (value, key) { data[key] = value; });
    fetch(form.action, {
      method: 'POST',
      headers: {'Content-Type': 'application/json', 'Accept': 'application/json', 'X-CSRF-token': data['X-CSRF-token'] || ''},
      body: JSON.stringify(data)
    }).then(function (response) {
      window.location.href = response.ok ? (decodeURIComponent(data.redirect || '') || '/') : '/?request=reqLogin';
    });
  });
});
