// Shared code of the product pages: a line of links, one BrowserApi request over a WebSocket,
// and a generic rendering of the JSON answer (objects as key/value tables, arrays of objects as
// tables with one column per field, other arrays as numbered lists).

function acEl(tag, text) {
  var e = document.createElement(tag);
  if (text !== undefined) {
    e.textContent = text;
  }
  return e;
}

function acIsObject(v) {
  return v !== null && typeof v === "object" && !Array.isArray(v);
}

function acRender(key, v) {
  if (Array.isArray(v)) {
    if (v.length === 0) {
      return acEl("i", "(none)");
    }
    if (v.every(acIsObject)) {
      var cols = [];
      v.forEach(function (o) {
        Object.keys(o).forEach(function (k) {
          if (cols.indexOf(k) < 0) {
            cols.push(k);
          }
        });
      });
      var table = acEl("table");
      var head = table.insertRow();
      cols.forEach(function (k) {
        head.appendChild(acEl("th", k));
      });
      v.forEach(function (o) {
        var row = table.insertRow();
        cols.forEach(function (k) {
          var cell = row.insertCell();
          if (k in o) {
            cell.appendChild(acRender(k, o[k]));
          }
        });
      });
      return table;
    }
    var list = acEl("ol");
    v.forEach(function (item) {
      list.appendChild(acEl("li")).appendChild(acRender(key, item));
    });
    return list;
  }
  if (acIsObject(v)) {
    var t = acEl("table");
    Object.keys(v).forEach(function (k) {
      var row = t.insertRow();
      row.appendChild(acEl("th", k));
      row.insertCell().appendChild(acRender(k, v[k]));
    });
    return t;
  }
  if (typeof v === "number" && v > 0 && /timestamp$/i.test(key)) {
    return document.createTextNode(new Date(v).toLocaleString() + " (" + v + ")");
  }
  return document.createTextNode(String(v));
}

function acLoad(action) {
  document.head.appendChild(acEl("style",
    "table{border-collapse:collapse}th,td{border:1px solid #999;padding:2px 6px;text-align:left;vertical-align:top}" +
    "ol{margin:0;font-family:monospace;white-space:pre-wrap}"));

  var nav = acEl("p");
  [["/", "Measuring Agents"], ["/connections", "Connections"], ["/javaThreads", "Java Threads"],
    ["/internal-log", "Internal Log"], ["/about", "About"],
    ["/com/galnemex/agentcontroller/publicapi/LogoutWeblet", "Logout"]].forEach(function (link, i) {
    if (i > 0) {
      nav.appendChild(document.createTextNode(" | "));
    }
    nav.appendChild(acEl("a", link[1])).href = link[0];
  });
  document.body.insertBefore(nav, document.body.firstChild);

  var out = document.getElementById("out");
  out.textContent = "Loading ...";
  var answered = false;
  var ws = new WebSocket((location.protocol === "https:" ? "wss://" : "ws://") + location.host + "/BrowserApi");
  ws.onopen = function () {
    ws.send(JSON.stringify({ action: action }));
  };
  ws.onmessage = function (event) {
    answered = true;
    out.textContent = "";
    out.appendChild(acRender("", JSON.parse(event.data)));
    ws.close();
  };
  ws.onclose = function () {
    if (!answered) {
      out.textContent = "No answer from the server. ";
      out.appendChild(acEl("a", "Log in")).href = "/login";
    }
  };
}
