// Pages one sanitized EPUB chapter for RichReaderWebView: CSS columns one screen wide, moved a
// page at a time. Offsets are chapter text offsets taken from the data-calrelix-start/-end/-map
// spans; every report goes to the CalrelixNative bridge with this page's epoch as its token.
(function () {
  'use strict';
  var body = document.body;
  var bridge = window.CalrelixNative;
  var token = parseInt(body.getAttribute('data-calrelix-epoch'), 10) || 0;
  var settings = parse(body.getAttribute('data-calrelix-settings'), {});
  var marks = parse(body.getAttribute('data-calrelix-highlights'), []);
  var page = 0;
  var count = 1;
  var content = document.createElement('div');
  content.className = 'calrelix-content';
  while (body.firstChild) content.appendChild(body.firstChild);
  body.appendChild(content);

  function parse(text, fallback) {
    try { return JSON.parse(text); } catch (e) { return fallback; }
  }

  function spans() { return content.querySelectorAll('[data-calrelix-start]'); }

  function start(span) { return parseInt(span.getAttribute('data-calrelix-start'), 10); }

  function end(span) { return parseInt(span.getAttribute('data-calrelix-end'), 10); }

  // The chapter offset of character [index] of a span's text.
  function offsetIn(span, index) {
    var map = span.getAttribute('data-calrelix-map');
    if (map) {
      map = parse(map, null);
      if (map && index < map.length) return map[index];
    }
    return Math.min(start(span) + index, end(span));
  }

  function width() { return window.innerWidth || 1; }

  // Measured from the content's own left edge, so a page move still under way does not matter.
  function pageAt(rect) {
    return Math.floor((rect.left - content.getBoundingClientRect().left) / width());
  }

  function pageOf(element) {
    return Math.max(0, Math.min(count - 1, pageAt(element.getBoundingClientRect())));
  }

  function applySettings() {
    var night = settings.theme === 'night';
    var root = document.documentElement.style;
    root.setProperty('--calrelix-text', night ? '#E0E7DF' : '#303A32');
    var margin = settings.margin || 36;
    var style = content.style;
    style.fontSize = (settings.fontSize || 20) + 'px';
    style.lineHeight = String(settings.lineSpacing || 1.65);
    style.fontFamily = settings.serif === false ? 'sans-serif' : 'serif';
    style.padding = '28px ' + margin + 'px';
    style.columnGap = (2 * margin) + 'px';
    style.columnCount = settings.spread ? '2' : '1';
    style.width = width() + 'px';
    var moving = settings.turnStyle === 'none' ? '' : 'transform ' + (settings.turnDurationMs || 760) + 'ms ease';
    style.transition = moving;
    content.classList.toggle('calrelix-headings-new-page', settings.headingsOnNewPage !== false);
  }

  function layout() {
    count = Math.max(1, Math.ceil((content.scrollWidth - 1) / width()));
    page = Math.max(0, Math.min(page, count - 1));
    content.style.transform = 'translateX(' + (-page * width()) + 'px)';
  }

  // First and last text offsets shown on the current page.
  function visibleRange() {
    var first = -1;
    var last = 0;
    var list = spans();
    for (var i = 0; i < list.length; i++) {
      var rects = list[i].getClientRects();
      for (var j = 0; j < rects.length; j++) {
        if (pageAt(rects[j]) === page) {
          if (first < 0) first = start(list[i]);
          last = end(list[i]);
          break;
        }
      }
    }
    return { offset: Math.max(first, 0), end: last };
  }

  function report() {
    var range = visibleRange();
    bridge.location(token, range.offset, page, count, range.end);
  }

  function show(target) {
    page = Math.max(0, Math.min(target, count - 1));
    content.style.transform = 'translateX(' + (-page * width()) + 'px)';
    report();
  }

  function goToOffset(offset) {
    var list = spans();
    var target = null;
    for (var i = 0; i < list.length; i++) {
      target = list[i];
      if (end(list[i]) > offset) break;
    }
    show(target ? pageOf(target) : 0);
  }

  function paint() {
    var old = content.querySelectorAll('mark.calrelix-highlight');
    for (var i = 0; i < old.length; i++) {
      var parent = old[i].parentNode;
      parent.replaceChild(document.createTextNode(old[i].textContent), old[i]);
      parent.normalize();
    }
    var list = spans();
    for (var s = 0; s < list.length; s++) {
      var span = list[s];
      marks.forEach(function (mark) {
        if (mark.end <= start(span) || mark.start >= end(span)) return;
        var text = span.firstChild;
        if (!text || text.nodeType !== 3) return;
        var from = 0;
        while (from < text.length && offsetIn(span, from) < mark.start) from++;
        var to = from;
        while (to < text.length && offsetIn(span, to) < mark.end) to++;
        if (to <= from) return;
        var range = document.createRange();
        range.setStart(text, from);
        range.setEnd(text, to);
        var wrapper = document.createElement('mark');
        wrapper.className = 'calrelix-highlight';
        range.surroundContents(wrapper);
      });
    }
  }

  // Turns because the reader tapped or swiped: Kotlin counts it for the reading pace.
  function manual(direction) {
    bridge.manualTurn(token);
    window.CalrelixReader.turn(direction);
  }

  window.CalrelixReader = {
    turn: function (direction) {
      var target = page + (direction > 0 ? 1 : -1);
      if (target < 0 || target >= count) bridge.boundary(token, direction > 0 ? 1 : -1);
      else show(target);
    },
    goToPage: function (target) { show(target); },
    goToOffset: goToOffset,
    goToFragment: function (fragment) {
      var element = fragment ? document.getElementById(fragment) : null;
      if (element) show(pageOf(element));
    },
    configure: function (value) {
      var offset = visibleRange().offset;
      settings = value || settings;
      applySettings();
      layout();
      goToOffset(offset);
    },
    highlights: function (value) {
      marks = value || [];
      paint();
    },
    selection: function () {
      var selection = window.getSelection();
      if (!selection || selection.rangeCount === 0) return null;
      var range = selection.getRangeAt(0);
      function at(node, index) {
        var span = node.nodeType === 3 ? node.parentNode : node;
        while (span && span !== content && !span.hasAttribute('data-calrelix-start')) span = span.parentNode;
        if (!span || span === content) return -1;
        // A mark splits the span's text, so count the characters before this node.
        var before = 0;
        var walker = document.createTreeWalker(span, NodeFilter.SHOW_TEXT);
        while (walker.nextNode() && walker.currentNode !== node) before += walker.currentNode.length;
        return offsetIn(span, before + index);
      }
      return { start: at(range.startContainer, range.startOffset), end: at(range.endContainer, range.endOffset), quote: selection.toString() };
    },
    // Page captures are never asked for here, so a late answer has nothing to finish.
    acceptSnapshot: function () {}
  };

  var touch = null;
  document.addEventListener('click', function (event) {
    var link = event.target.closest ? event.target.closest('a[href]') : null;
    if (link) {
      event.preventDefault();
      var type = (link.getAttribute('epub:type') || '') + ' ' + (link.getAttribute('role') || '');
      bridge.link(token, link.href, /noteref/.test(type));
      return;
    }
    if (window.getSelection && String(window.getSelection()).length > 0) return;
    var x = event.clientX / width();
    if (x < 0.25) manual(-1);
    else if (x > 0.75) manual(1);
    else bridge.toggle(token);
  });
  document.addEventListener('touchstart', function (event) {
    var point = event.touches[0];
    touch = { x: point.clientX, y: point.clientY, edge: settings.edgeBrightness !== false && point.clientX < 32 };
  }, { passive: true });
  document.addEventListener('touchmove', function (event) {
    if (!touch || !touch.edge) return;
    var point = event.touches[0];
    bridge.brightness(token, (touch.y - point.clientY) / (window.innerHeight || 1));
    touch.y = point.clientY;
  }, { passive: true });
  document.addEventListener('touchend', function (event) {
    if (!touch || touch.edge) { touch = null; return; }
    var point = event.changedTouches[0];
    var dx = point.clientX - touch.x;
    touch = null;
    if (Math.abs(dx) > 60) manual(dx < 0 ? 1 : -1);
  });
  window.addEventListener('resize', function () {
    var offset = visibleRange().offset;
    applySettings();
    layout();
    goToOffset(offset);
  });

  applySettings();
  layout();
  paint();
  bridge.loaded(token);
  goToOffset(parseInt(body.getAttribute('data-calrelix-offset'), 10) || 0);
})();
