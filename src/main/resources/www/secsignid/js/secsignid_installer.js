// The setup wizard's page: lists the JDBC driver jars the server found (jdbcDriverInfo, filled in
// by the server) and runs the connection test (rest/v2/ConnectionTest/internet).
document.addEventListener("DOMContentLoaded", function () {
  var list = document.getElementById("jdbcdrivers");
  Object.keys(jdbcDriverInfo).forEach(function (database) {
    var info = jdbcDriverInfo[database];
    var jars = info.jars.map(function (jar) {
      return jar.length > 1 ? jar[0] + " (" + jar[1] + ")" : jar[0];
    });
    var item = document.createElement("li");
    item.textContent = database + ": " + (jars.length ? jars.join(", ") : "no driver") + " " + info.driverinfo + " " + info.serverinfo;
    list.appendChild(item);
  });
  document.getElementById("connectiontest").addEventListener("click", function () {
    var result = document.getElementById("connectiontestresult");
    result.textContent = "Testing ...";
    fetch("rest/v2/ConnectionTest/internet", { headers: { "Accept": "application/json" } })
      .then(function (response) { return response.json(); })
      .then(function (answer) {
        result.textContent = answer.connectionSuccess ? "The connection works." : "The connection failed: " + (answer.error || answer.errormsg);
      })
      .catch(function (error) { result.textContent = "The connection test did not answer: " + error; });
  });
});
