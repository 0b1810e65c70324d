// Runs the dashboard login step by step: the ID opens the login session (DashboardLogin), whose answer
// names the next step (loginstate, authmethod); each step's form or poll goes to the step's handler
// until an answer redirects elsewhere than the login page (the dashboard session is then set).
document.addEventListener('DOMContentLoaded', function () {
  var form = document.getElementById('loginform');
  if (!form) {
    return;
  }
  var LOGIN = '/rest/login/v1/DashboardLogin';
  var status = document.getElementById('loginstatus');
  var csrf = form.elements['X-CSRF-token'].value;

  function show(id) {
    ['loginform', 'passwordform', 'totpform', 'accesspass'].forEach(function (name) {
      document.getElementById(name).hidden = name !== id;
    });
  }

  function call(method, url, data) {
    return fetch(url, {
      method: method,
      credentials: 'same-origin',
      headers: {'Content-Type': 'application/json', 'Accept': 'application/json', 'X-CSRF-token': csrf},
      body: data ? JSON.stringify(data) : undefined
    }).then(function (response) {
      return response.text().then(function (text) {
        if (!response.ok) {
          var message = text;
          try { message = JSON.parse(text).errormsg || text; } catch (e) { /* not JSON: the text itself */ }
          throw new Error(message || response.statusText);
        }
        return text ? JSON.parse(text) : {};
      });
    });
  }

  function fail(error) {
    status.textContent = String(error.message || error);
  }

  function pollAccessPass(id) {
    call('GET', '/rest/login/v1/LoginAccessPass/' + id).then(function (answer) {
      var state = Number(answer.authsessionstate);
      if (state === 3) {
        next(answer);
      } else if (state === 1 || state === 7) {
        setTimeout(function () { pollAccessPass(id); }, 2000);
      } else {
        show('loginform');
        status.textContent = state === 4 ? 'The login was denied in the SecSign ID app.' : 'The login was not confirmed (state ' + state + ').';
      }
    }).catch(fail);
  }

  // Goes on with the answer of a step: to its redirect, or to the step the login session names.
  function next(answer) {
    var target = answer.sendredirect;
    if (target && target.indexOf(LOGIN) < 0) {
      window.location.href = target;
      return;
    }
    var method = Number(answer.authmethod);
    status.textContent = '';
    if (answer.loginstate === 'LOGIN' && method === 1) {
      call('GET', '/rest/login/v1/LoginAccessPass').then(function (pass) {
        show('accesspass');
        var icon = document.getElementById('accesspassicon');
        var svg = pass.authsessionicondata || '';
        icon.hidden = !svg;
        icon.src = svg.indexOf('<') === 0 ? 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(svg) : 'data:image/svg+xml;base64,' + svg;
        document.getElementById('cancelaccesspass').onclick = function () {
          call('DELETE', '/rest/login/v1/LoginAccessPass/' + pass.authsessionid).then(function () { show('loginform'); }).catch(fail);
        };
        pollAccessPass(pass.authsessionid);
      }).catch(fail);
    } else if (answer.loginstate === 'LOGIN' && (method === 2 || method === 4 || method === 5)) {
      // the password (and the TOTP code), or after it the one-time password mailed for method 4
      show('passwordform');
      Array.prototype.forEach.call(document.querySelectorAll('.otp'), function (e) { e.hidden = method === 2; });
      Array.prototype.forEach.call(document.querySelectorAll('.pw'), function (e) { e.hidden = method === 4; });
    } else if (answer.loginstate === 'ONBOARDING' && method === 5) {
      call('GET', '/rest/login/v1/TotpOnboarding').then(function (data) {
        show('totpform');
        document.getElementById('totpqrcode').src = 'data:image/png;base64,' + ((data.totp || {}).totpqrcodebase64 || '');
      }).catch(fail);
    } else if (answer.loginstate) {
      show('loginform');
      status.textContent = 'This login method cannot be used here (' + answer.loginstate + ' ' + method + ').';
    }
  }

  function submitTo(target, fields) {
    target.addEventListener('submit', function (event) {
      event.preventDefault();
      var data = {};
      fields.forEach(function (name) { data[name] = target.elements[name].value; });
      call('POST', target.getAttribute('action'), data).then(next).catch(fail);
    });
  }

  submitTo(form, ['secsignid', 'redirect']);
  submitTo(document.getElementById('passwordform'), ['password', 'otp']);
  submitTo(document.getElementById('totpform'), ['otp']);
  // a login already in progress (e.g. after a reload) goes on at its step
  call('GET', LOGIN).then(next).catch(function () {});
});
