package stubserver;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the portal's web dialogs page (the app's R.string.web_views_url, "/portal/webviews/").
 * The app loads it in a WebView and talks to it in two directions:
 * <ul>
 * <li>app to page: {@code Webview.v1.openDialog({"task_id":1,"params":{"name":"dialog-share","items":[...]}})},
 *   {@code publishDismissDialogEvent}, {@code publishProgressEvent} (BaseWebFragment.executeJSFunction);</li>
 * <li>page to app: navigations to relative {@code webview.v1/...} URLs, which the app's WebViewClient
 *   intercepts (ShareFragment.handleDialogEvents, StatusFragment).</li>
 * </ul>
 * A plain page: it lists the items it was given and offers the dialog's buttons, each of which
 * sends the event the app expects.
 */
final class WebViews {

    static final String PATH = "/portal/webviews/";

    private WebViews() {}

    static boolean handle(Http h) throws Exception {
        if (!h.rawPath.equals(PATH) || !h.method.equals("GET")) return false;
        h.send(200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static final String PAGE = String.join("\n",
        "<!DOCTYPE html>",
        "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">",
        "<title>Bririvex</title></head>",
        "<body style=\"font-family:sans-serif;margin:16px\">",
        "<div id=\"dialog\"></div>",
        "<script>",
        "(function () {",
        "  var queue = [];",
        "  var busy = false;",
        "  // Each event is a navigation the app intercepts; they are spaced so none replaces another.",
        "  function send(path) {",
        "    queue.push(path);",
        "    if (busy) return;",
        "    busy = true;",
        "    (function next() {",
        "      if (!queue.length) { busy = false; return; }",
        "      window.location.href = queue.shift();",
        "      setTimeout(next, 150);",
        "    })();",
        "  }",
        "  function event(name) { send('webview.v1/event/' + name); }",
        "  function task(id, result, data) {",
        "    send('webview.v1/task/' + id + '?status=success&result=' + result + (data === undefined ? '' : '&data=' + encodeURIComponent(data)));",
        "  }",
        "  var root = document.getElementById('dialog');",
        "  function button(label, action) {",
        "    var b = document.createElement('button');",
        "    b.textContent = label;",
        "    b.style.margin = '4px';",
        "    b.onclick = action;",
        "    root.appendChild(b);",
        "    return b;",
        "  }",
        "  function title(text) {",
        "    var h = document.createElement('h3');",
        "    h.textContent = text;",
        "    root.appendChild(h);",
        "  }",
        "  function list(items) {",
        "    var ul = document.createElement('ul');",
        "    (items || []).forEach(function (item) {",
        "      var li = document.createElement('li');",
        "      var asset = item.asset || item;",
        "      li.textContent = asset.name || asset.prefix || asset.resource_uri || JSON.stringify(item);",
        "      ul.appendChild(li);",
        "    });",
        "    root.appendChild(ul);",
        "  }",
        "  var current = null;",
        "  function render() {",
        "    root.innerHTML = '';",
        "    var d = current;",
        "    if (!d) return;",
        "    if (d.name === 'dialog-share') {",
        "      title('Share');",
        "      list(d.items);",
        "      button('Share', function () { task(d.taskId, 'dialog_closed'); });",
        "      button('Close', function () { task(d.taskId, 'dialog_dismissed', ''); });",
        "    } else if (d.name === 'dialog-manage-links') {",
        "      title('Links');",
        "      list(d.items);",
        "      if (d.step === 'delete') {",
        "        button('Delete', function () { d.step = null; event('link_deleted'); render(); });",
        "        button('Cancel', function () { d.step = null; event('cancel_link_delete'); render(); });",
        "      } else if (d.step === 'email') {",
        "        button('Send', function () { d.step = null; event('email_sent'); render(); });",
        "        button('Cancel', function () { d.step = null; event('cancel_email'); render(); });",
        "      } else {",
        "        button('Copy link', function () { event('copied_to_clipboard'); });",
        "        button('Copy QR code', function () { event('copy_qr_clicked'); });",
        "        button('Delete link', function () { d.step = 'delete'; event('confirm_link_delete'); render(); });",
        "        button('Email', function () { d.step = 'email'; event('compose_email'); render(); });",
        "        button('Help', function () { window.location.href = '/portal/help/share-link/'; });",
        "        button('Done', function () { task(d.taskId, 'dialog_closed'); });",
        "        button('Close', function () { task(d.taskId, 'dialog_dismissed', ''); });",
        "      }",
        "    } else if (d.name === 'dialog-progress') {",
        "      title('Jobs');",
        "      list(d.items);",
        "      button('Clear finished', function () { event('clear_finished'); });",
        "    } else {",
        "      title(d.name);",
        "      list(d.items);",
        "    }",
        "  }",
        "  window.Webview = { v1: {",
        "    openDialog: function (message) {",
        "      var p = message.params || {};",
        "      current = { name: p.name, items: p.items, taskId: message.task_id, step: null };",
        "      render();",
        "    },",
        "    // Back in the app while a nested step is open: the step closes and the reply carries the call's task id.",
        "    publishDismissDialogEvent: function (message) {",
        "      if (current) { current.step = null; render(); }",
        "      task(message.task_id, 'dialog_dismissed', '');",
        "    },",
        "    publishProgressEvent: function (message) {",
        "      if (current && current.name === 'dialog-progress') {",
        "        current.items = (message.params || {}).items || current.items;",
        "        render();",
        "      }",
        "    }",
        "  } };",
        "  window.addEventListener('load', function () {",
        "    event('ready');",
        "  });",
        "})();",
        "</script>",
        "</body></html>",
        "");
}
