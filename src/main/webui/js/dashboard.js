// The bundled pages' script. Each page sends its native requests as garbevan://<controller>/<action>
// links; the page's own query (lobby_id, type) is added to them and to its plain links. Native code
// answers by calling the function named in a request's "callback", and the functions below.
function showStatus(text) {
  var status = document.getElementById("status");
  if (status) status.textContent = text;
}
function show(data) { showStatus(JSON.stringify(data)); }
function enterRoom(data) { if (data.status == "ok") location.href = "inroom.html" + location.search; else show(data); }
function later() {
  var pended = /[?&]dashboard_pended_url=([^&]*)/.exec(location.search);
  location.href = pended ? decodeURIComponent(pended[1]) : "index.html";
}
// The back key runs history.back(-1) once the page's texts are loaded: $.localize.data.application.
var $ = { localize: { data: { application: true } } };
String.prototype.evalJSON = function() { return JSON.parse(this); };
var roomController = {
  updateMessage: function(data) { showStatus(data.message); }
};
function onProgressMessageUpdate(message) { showStatus(message); }
function onMatchStart() { showStatus("Match starting"); }
function onRoomDestroy() { showStatus("Room closed"); }
window.onload = function() {
  var links = document.getElementsByTagName("a");
  for (var i = 0; location.search && i < links.length; i++) {
    var href = links[i].getAttribute("href");
    if (href.indexOf("garbevan:") == 0 || (href.indexOf("?") < 0 && href.indexOf(":") < 0 && href != "index.html")) {
      links[i].setAttribute("href", href + (href.indexOf("?") < 0 ? "?" : "&") + location.search.substring(1));
    }
  }
};
