// Pages one sanitized EPUB chapter for RichReaderWebView: CSS columns one screen wide (two
// columns in the two-page view), moved a screen at a time. Pages are single columns; offsets are
// chapter text offsets taken from the data-calrelix-start/-end/-map spans; every report goes to
// the CalrelixNative bridge with this page's epoch as its token.
(function () {
  'use strict';
  var body = document.body;
  var bridge = window.CalrelixNative;
  var token = parseInt(body.getAttribute('data-calrelix-epoch'), 10) || 0;
  var settings = parse(body.getAttribute('data-calrelix-settings'), {});
  var marks = parse(body.getAttribute('data-calrelix-highlights'), []);
  // The first page shown (with two pages a screen, always even) and the chapter's page count.
  var page = 0;
  var count = 1;
  // The character the reader is at: the one last asked for, or the first shown after a page move.
  var place = 0;
  // A "curl" turn waiting for its page capture, and the last capture request's number.
  var curl = null;
  var requests = 0;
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
    if (span.calrelixMap === undefined) span.calrelixMap = parse(span.getAttribute('data-calrelix-map'), null);
    var map = span.calrelixMap;
    if (map && index < map.length) return map[index];
    return Math.min(start(span) + index, end(span));
  }

  // A span's text nodes, each with the index of its first character in the span's text (a
  // highlight's mark splits the text).
  function texts(span) {
    var list = [];
    var at = 0;
    var walker = document.createTreeWalker(span, NodeFilter.SHOW_TEXT);
    while (walker.nextNode()) {
      list.push({ node: walker.currentNode, at: at });
      at += walker.currentNode.length;
    }
    return list;
  }

  function width() { return window.innerWidth || 1; }

  function perScreen() { return settings.spread ? 2 : 1; }

  // Padding and gaps make every column, with its share of them, exactly this wide.
  function pageWidth() { return width() / perScreen(); }

  // Measured from the content's own left edge, so a page move still under way does not matter.
  function pageAt(rect) {
    return Math.floor((rect.left - content.getBoundingClientRect().left) / pageWidth());
  }

  // The page of one character, or -1 for white space that has no box.
  function pageOfCharacter(node, index) {
    var range = document.createRange();
    range.setStart(node, index);
    range.setEnd(node, index + 1);
    var rects = range.getClientRects();
    return rects.length && rects[0].width > 0 ? pageAt(rects[0]) : -1;
  }

  function shown(target) { return target >= page && target < page + perScreen(); }

  function pageOf(element) {
    return Math.max(0, Math.min(count - 1, pageAt(element.getBoundingClientRect())));
  }

  function applySettings() {
    var night = settings.theme === 'night';
    var root = document.documentElement.style;
    root.setProperty('--calrelix-text', night ? '#E0E7DF' : '#303A32');
    root.setProperty('--calrelix-page', night ? '#202B29' : settings.theme === 'white' ? '#FFFFFF' : '#FBF8F0');
    var margin = settings.margin || 36;
    var style = content.style;
    style.fontSize = (settings.fontSize || 20) + 'px';
    style.lineHeight = String(settings.lineSpacing || 1.65);
    style.fontFamily = settings.serif === false ? 'sans-serif' : 'serif';
    style.padding = '28px ' + margin + 'px';
    style.columnGap = (2 * margin) + 'px';
    style.columnCount = settings.spread ? '2' : '1';
    style.width = width() + 'px';
    style.transition = slide();
    content.classList.toggle('calrelix-headings-new-page', settings.headingsOnNewPage !== false);
  }

  function slide() {
    return settings.turnStyle === 'none' ? '' : 'transform ' + (settings.turnDurationMs || 760) + 'ms ease';
  }

  // The first page of the screen that shows [target].
  function screenOf(target) {
    target = Math.max(0, Math.min(target, count - 1));
    return target - target % perScreen();
  }

  function move() {
    content.style.transform = 'translateX(' + (-page * pageWidth()) + 'px)';
  }

  function layout() {
    count = Math.max(1, Math.ceil((content.scrollWidth - 1) / pageWidth()));
    page = screenOf(page);
    move();
  }

  // The chapter offset of the first (or, backwards, the last) character of [span] shown.
  function edge(span, forward) {
    var list = texts(span);
    for (var n = 0; n < list.length; n++) {
      var item = list[forward ? n : list.length - 1 - n];
      for (var i = 0; i < item.node.length; i++) {
        var index = forward ? i : item.node.length - 1 - i;
        if (shown(pageOfCharacter(item.node, index))) return offsetIn(span, item.at + index);
      }
    }
    return forward ? start(span) : end(span) - 1;
  }

  // The offsets of the first character shown and just after the last. A screen without text
  // (an image) reports the start of the text after it.
  function visibleRange() {
    var first = null;
    var last = null;
    var after = null;
    var list = spans();
    for (var i = 0; i < list.length; i++) {
      var rects = list[i].getClientRects();
      for (var j = 0; j < rects.length; j++) {
        var at = pageAt(rects[j]);
        if (shown(at)) {
          if (!first) first = list[i];
          last = list[i];
          break;
        }
        if (!first && !after && at >= page + perScreen()) after = list[i];
      }
    }
    if (!first) {
      var offset = after ? start(after) : list.length ? end(list[list.length - 1]) : 0;
      return { offset: offset, end: offset };
    }
    return { offset: edge(first, true), end: edge(last, false) + 1 };
  }

  // Any move ends a curl turn still waiting for its capture.
  function show(target) {
    curl = null;
    page = screenOf(target);
    move();
    var range = visibleRange();
    place = range.offset;
    bridge.location(token, range.offset, page, count, range.end);
  }

  // Opens the page that shows the character at [offset].
  function goToOffset(offset) {
    var list = spans();
    var target = null;
    for (var i = 0; i < list.length; i++) {
      target = list[i];
      if (end(list[i]) > offset) break;
    }
    var at = target ? pageOf(target) : 0;
    var items = target ? texts(target) : [];
    search:
    for (var n = 0; n < items.length; n++) {
      for (var c = 0; c < items[n].node.length; c++) {
        if (offsetIn(target, items[n].at + c) < offset) continue;
        var found = pageOfCharacter(items[n].node, c);
        if (found >= 0) {
          at = found;
          break search;
        }
      }
    }
    show(at);
    place = offset;
  }

  // Lays the chapter out again and keeps the reader's place.
  function relayout() {
    applySettings();
    layout();
    goToOffset(place);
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
        // Earlier marks split the text: every piece is looked at.
        texts(span).forEach(function (item) {
          var text = item.node;
          var from = 0;
          while (from < text.length && offsetIn(span, item.at + from) < mark.start) from++;
          var to = from;
          while (to < text.length && offsetIn(span, item.at + to) < mark.end) to++;
          if (to <= from) return;
          var range = document.createRange();
          range.setStart(text, from);
          range.setEnd(text, to);
          var wrapper = document.createElement('mark');
          wrapper.className = 'calrelix-highlight';
          range.surroundContents(wrapper);
        });
      });
    }
  }

  // Lays the snapshot of the old page over the new one and turns it away.
  function curlAway(turn, image) {
    var sheet = document.createElement('img');
    sheet.className = 'calrelix-curl';
    sheet.src = image;
    var duration = settings.turnDurationMs || 760;
    function go() {
      if (curl !== turn) return;
      body.appendChild(sheet);
      content.style.transition = 'none';
      show(turn.target);
      content.getBoundingClientRect();
      content.style.transition = slide();
      sheet.style.transformOrigin = turn.direction > 0 ? 'left center' : 'right center';
      sheet.style.transition = 'transform ' + duration + 'ms ease-in';
      sheet.getBoundingClientRect();
      sheet.style.transform = 'perspective(' + 2 * width() + 'px) rotateY(' + (turn.direction > 0 ? -90 : 90) + 'deg)';
      setTimeout(function () { sheet.remove(); }, duration + 50);
    }
    if (sheet.decode) sheet.decode().then(go, go);
    else go();
  }

  // Turns because the reader tapped or swiped: Kotlin counts it for the reading pace.
  function manual(direction) {
    bridge.manualTurn(token);
    window.CalrelixReader.turn(direction);
  }

  window.CalrelixReader = {
    turn: function (direction) {
      if (curl) show(curl.target);
      var target = page + (direction > 0 ? 1 : -1) * perScreen();
      if (target < 0 || target >= count) bridge.boundary(token, direction > 0 ? 1 : -1);
      else if (settings.turnStyle !== 'curl') show(target);
      else {
        curl = { request: ++requests, target: target, direction: direction };
        bridge.capture(token, curl.request);
      }
    },
    goToPage: function (target) { show(target); },
    goToOffset: goToOffset,
    goToFragment: function (fragment) {
      var element = fragment ? document.getElementById(fragment) : null;
      if (element) show(pageOf(element));
    },
    configure: function (value) {
      settings = value || settings;
      relayout();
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
    // The capture of a curl turn's old page; without one the turn slides.
    acceptSnapshot: function (request, image) {
      if (!curl || curl.request !== request) return;
      var turn = curl;
      if (image) curlAway(turn, image);
      else show(turn.target);
    }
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
  window.addEventListener('resize', relayout);
  // Images and fonts that load late change the page count.
  var images = content.querySelectorAll('img');
  for (var i = 0; i < images.length; i++) {
    if (!images[i].complete) {
      images[i].addEventListener('load', relayout);
      images[i].addEventListener('error', relayout);
    }
  }
  if (document.fonts) document.fonts.addEventListener('loadingdone', relayout);

  applySettings();
  layout();
  paint();
  bridge.loaded(token);
  goToOffset(parseInt(body.getAttribute('data-calrelix-offset'), 10) || 0);
})();
