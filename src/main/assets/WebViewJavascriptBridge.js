// Gives the page window.WebViewJavascriptBridge. Messages to the app travel as URLs of the
// bridge's scheme; the app answers through _handleMessageFromNative.
(function () {
  if (window.WebViewJavascriptBridge) {
    return;
  }
  var SCHEME = 'lkjsbridge://message/';
  var handlers = {};
  var callbacks = {};
  var uniqueId = 0;

  function post(message, callback) {
    if (message.data !== undefined && message.data !== null && typeof message.data !== 'string') {
      message.data = JSON.stringify(message.data);
    }
    if (callback) {
      var callbackId = 'cb_' + (++uniqueId) + '_' + new Date().getTime();
      callbacks[callbackId] = callback;
      message.callbackId = callbackId;
    }
    var frame = document.createElement('iframe');
    frame.style.display = 'none';
    frame.src = SCHEME + encodeURIComponent(JSON.stringify(message));
    document.documentElement.appendChild(frame);
    setTimeout(function () {
      document.documentElement.removeChild(frame);
    }, 0);
  }

  function handleMessageFromNative(message) {
    if (message.responseId) {
      var callback = callbacks[message.responseId];
      if (callback) {
        delete callbacks[message.responseId];
        callback(message.responseData);
      }
      return;
    }
    var respond = function (data) {
      if (message.callbackId) {
        post({responseId: message.callbackId, responseData: data});
      }
    };
    var handler = handlers[message.handlerName];
    if (handler) {
      handler(message.data, respond);
    }
  }

  window.WebViewJavascriptBridge = {
    registerHandler: function (handlerName, handler) {
      handlers[handlerName] = handler;
    },
    callHandler: function (handlerName, data, callback) {
      post({handlerName: handlerName, data: data}, callback);
    },
    send: function (data, callback) {
      post({data: data}, callback);
    },
    _handleMessageFromNative: handleMessageFromNative
  };
  var event = document.createEvent('Events');
  event.initEvent('WebViewJavascriptBridgeReady');
  document.dispatchEvent(event);
})();
