// MRAID 2.0 for Ana creatives, served by AnaAdView when a creative loads mraid.js. Calls go to the
// SDK through the AnaMraidBridge object; the SDK reports state changes with mraid.fireStateChange.
(function () {
  var bridge = window.AnaMraidBridge;
  var state = 'loading';
  var listeners = {ready: [], stateChange: [], error: []};
  var resizeProperties;
  var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

  function fire(event, args) {
    listeners[event].slice().forEach(function (listener) { listener.apply(null, args); });
  }

  function canChange() {
    return state === 'default' || state === 'resized';
  }

  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return bridge.getPlacementType(); },
    isViewable: function () { return bridge.isViewable(); },
    addEventListener: function (event, listener) {
      if (listeners[event]) listeners[event].push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event] || [];
      if (!listener) list.length = 0;
      else if (list.indexOf(listener) >= 0) list.splice(list.indexOf(listener), 1);
    },
    open: function (url) { bridge.call('open', url); },
    close: function () { if (state === 'expanded' || state === 'resized') bridge.call('close', null); },
    expand: function () { if (canChange()) bridge.call('expand', null); },
    resize: function () {
      if (!resizeProperties) fire('error', ['Resize properties are not set.', 'resize']);
      else if (canChange()) bridge.call('resize', null);
    },
    // The SDK's close control always shows, so a custom close changes nothing.
    useCustomClose: function () {},
    setResizeProperties: function (properties) {
      resizeProperties = properties;
      bridge.call('setResizeProperties', JSON.stringify(properties));
    },
    getResizeProperties: function () { return resizeProperties; },
    setOrientationProperties: function (properties) {
      orientationProperties = properties;
      bridge.call('setOrientationProperties', JSON.stringify(properties));
    },
    getOrientationProperties: function () { return orientationProperties; },
    supports: function (feature) { return bridge.supports(feature); },
    createCalendarEvent: function (properties) { bridge.call('createCalendarEvent', JSON.stringify(properties)); },
    playVideo: function (url) { bridge.call('playVideo', url); },
    storePicture: function (url) { bridge.call('storePicture', url); },
    fireStateChange: function (newState) {
      state = newState;
      fire('stateChange', [newState]);
    }
  };

  setTimeout(function () {
    state = 'default';
    fire('ready', []);
  }, 0);
})();
