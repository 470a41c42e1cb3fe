'use strict';
// The player: the bar under every screen, the full player screen and the player keys. Both are
// built once and kept up to date by updaters that each player state runs.

const barUps = [];
let dragging = false;

/** Keeps [el] up to date: [f] runs with each player state. */
function bind(ups, el, f) {
  ups.push(p => p && f(p, el));
  return el;
}
/** True when [v] is what [el] shows already, so nothing needs building again. */
function same(el, v) {
  const k = JSON.stringify(v);
  if (el.shown === k) return true;
  el.shown = k;
  return false;
}
function cover(p, el) {
  el.hidden = !p.cover;
  if (p.cover && !same(el, p.cover)) el.src = src(p.cover);
}

/** A player state from the server; one older than the state shown is dropped. */
function onPlayer(p) {
  if (!p || (p.seq && G.p && p.seq < G.p.seq)) return;
  if (p.notice && p.notice !== G.notice) toast(p.notice);
  G.notice = p.notice;
  G.p = p;
  barUps.forEach(u => u(p));
  G.ups.forEach(u => u(p));
}
/** A player command; the answer is the new state. */
async function cmd(path, body) {
  try {
    onPlayer(await api('POST', '/api/player/' + path, body));
    return true;
  } catch (e) { oops(e); }
}
async function bookmark() {
  try {
    toast((await api('POST', '/api/player/bookmark')).message);
    if (G.screen === 'book' || G.screen === 'bookmarks') paint();
  } catch (e) { oops(e); }
}

function transport(ups, full) {
  const skip2 = sign => bind(ups, button('', () => cmd('skip', { seconds: sign * (sign < 0 ? G.p.skip2BackSec : G.p.skip2ForwardSec) })),
    (p, el) => { el.hidden = !p.skip2; el.textContent = sign < 0 ? p.skip2BackText : p.skip2ForwardText; });
  return h('span', { class: 'transport' },
    button(full ? t('page_previous_chapter') : '«', () => cmd('previousChapter'), { title: t('page_previous_chapter') }),
    full && skip2(-1),
    bind(ups, button('', () => cmd('skipBack')), (p, el) => { el.textContent = p.skipBackLabel; }),
    bind(ups, button('', () => cmd('playPause'), { class: 'main' }), (p, el) => { el.textContent = t(p.isPlaying ? 'player_pause' : 'player_play'); }),
    bind(ups, button('', () => cmd('skipForward')), (p, el) => { el.textContent = p.skipForwardLabel; }),
    full && skip2(1),
    button(full ? t('page_next_chapter') : '»', () => cmd('nextChapter'), { title: t('page_next_chapter') }));
}

/** The slider over the chapter; while it is dragged, the times show where it would go. */
function seekBar(ups) {
  const at = h('span', { class: 'dim' });
  const s = h('input', { type: 'range', min: 0, step: 1000,
    oninput: async () => {
      dragging = true;
      const a = await api('GET', '/api/player/at?positionMs=' + (G.p.chapterStartMs + +s.value)).catch(() => null);
      if (a && dragging) at.textContent = a.position + ' ' + a.remaining;
    },
    onchange: () => {
      dragging = false;
      cmd('seek', { positionMs: G.p.chapterStartMs + +s.value });
    } });
  bind(ups, s, p => { s.max = p.chapterDurationMs; if (!dragging) s.value = p.chapterPositionMs; });
  bind(ups, at, p => { if (!dragging) at.textContent = p.position + ' ' + p.remaining; });
  return h('span', { class: 'seek' }, s, at);
}

function upNext(ups) {
  return bind(ups, h('div', { class: 'upnext' }), (p, el) => {
    const u = p.upNext;
    el.hidden = !u;
    if (!u || same(el, u)) return;
    fill(el, u.cover && h('img', { class: 'cover small', src: src(u.cover), alt: '' }),
      h('span', null, h('b', null, u.head), ' ', u.title, ' ', dim(u.authors), ' ', dim(u.mini)),
      h('progress', { value: u.fraction, max: 1 }),
      button(t('page_up_next_play'), () => cmd('upnext/play')), button(t('page_up_next_stop'), () => cmd('upnext/stop')));
  });
}
const loaded = (ups, el) => bind(ups, el, (p, e) => { e.hidden = !p.bookKey; });
const line = (ups, f, cls) => bind(ups, h('p', { class: cls }), (p, el) => { el.textContent = f(p) || ''; el.hidden = !f(p); });

function startPlayer() {
  $('bar').hidden = false;
  add($('bar'), [
    bind(barUps, h('img', { class: 'cover small', alt: '' }), cover),
    h('a', { href: '#player', class: 'what' },
      bind(barUps, h('b'), (p, el) => { el.textContent = p.title || p.noPlayer || t('player_nothing_loaded'); }), ' ',
      bind(barUps, h('span'), (p, el) => { el.textContent = p.error || p.chapterTitle; el.className = p.error ? 'error' : 'dim'; })),
    loaded(barUps, h('span', { class: 'controls' }, transport(barUps, false), seekBar(barUps),
      button(t('page_bookmark_add'), bookmark))),
    upNext(barUps),
  ]);
  api('GET', '/api/player').then(onPlayer, oops);
  addEventListener('keydown', e => {
    const p = G.p;
    if (!p || !p.bookKey || !p.keys.includes(e.key) || e.ctrlKey || e.altKey || e.metaKey || $('dialog').open) return;
    if (e.target.closest('input, textarea, select, button, a')) return;
    e.preventDefault();
    cmd('key', { key: e.key });
  });
}

/** Rebuilds a list's options only when they changed, so an open list is not disturbed. */
function options(el, list, value) {
  if (!same(el, list)) el.replaceChildren(...list.map(c => h('option', { value: c.value }, c.label)));
  if (document.activeElement !== el) el.value = value;
}

screens.player = {
  draw(el, ups) {
    const chapter = h('input', { type: 'number', min: 1, onchange: () => cmd('chapter', { index: chapter.value - 1 }) });
    const time = h('input', { placeholder: '1:23:45' });
    const speed = h('input', { type: 'range', step: 0.05, onchange: () => cmd('speed', { speed: +speed.value }) });
    const boost = h('input', { type: 'range', min: 0, step: 1, onchange: () => cmd('boost', { db: +boost.value }) });
    const eq = h('select', { onchange: () => cmd('equalizer', { id: eq.value }) });
    const sleep = h('select');
    const setUnlessFocused = (value, el) => { if (document.activeElement !== el) el.value = value; };
    add(el, [
      bind(ups, h('img', { class: 'cover big', alt: '' }), cover),
      bind(ups, h('h1'), (p, e) => { e.textContent = p.title || p.noPlayer || t('player_nothing_loaded'); }),
      line(ups, p => p.authors), line(ups, p => p.chapterTitle), line(ups, p => p.chapterOf, 'dim'),
      line(ups, p => p.error, 'error'), line(ups, p => p.playLabel, 'dim'),
      loaded(ups, h('div', null,
        seekBar(ups), line(ups, p => p.bookPosition, 'dim'),
        h('p', null, transport(ups, true)),
        h('p', null, button(t('page_bookmark_add'), bookmark)),
        h('div', { class: 'grid' },
          field(t('page_chapter'), bind(ups, chapter, p => { chapter.max = p.chapterCount; setUnlessFocused(p.chapterIndex + 1, chapter); })),
          h('form', { onsubmit: e => { e.preventDefault(); cmd('seekText', { text: time.value }); } },
            field(t('page_go_to_time'), time), h('button', null, t('page_go'))),
          field(t('page_speed'), bind(ups, speed, p => { speed.min = p.minSpeed; speed.max = p.maxSpeed; setUnlessFocused(p.speed, speed); })),
          line(ups, p => p.speedText),
          field(t('page_boost'), bind(ups, boost, p => { boost.max = p.maxBoostDb; setUnlessFocused(p.boostDb, boost); })),
          line(ups, p => p.boostText),
          field(t('page_equalizer'), bind(ups, eq, p => options(eq, p.equalizerChoices, p.equalizerSelected))),
          h('p', null, bind(ups, h('span'), (p, e) => { e.textContent = p.equalizerText + ' '; }),
            bind(ups, button(t('page_equalizer_copy'), async () => {
              if (!G.p.copyWarns || await ask(t('page_equalizer_copy'), t('page_equalizer_copy_warn'))) cmd('equalizer/copy', { id: G.p.equalizer });
            }), (p, b) => { b.hidden = p.showCustomBands; })),
          field(t('page_sleep'), bind(ups, sleep, p => options(sleep,
            [{ value: 0, label: t('player_sleep_chapter_end') }, ...p.sleepMinutes.map(m => ({ value: m, label: t('player_sleep_minutes', m) }))], sleep.value || p.sleepMinutes[0]))),
          h('p', null, button(t('page_sleep_start'), () => cmd(+sleep.value ? 'sleep' : 'sleepChapterEnd', { minutes: +sleep.value })),
            bind(ups, h('span'), (p, e) => {
              e.hidden = !p.sleepActive;
              if (!same(e, p.sleepActive)) e.replaceChildren(button(t('page_sleep_extend'), () => cmd('sleepExtend')), button(t('page_sleep_cancel'), () => cmd('sleepCancel')));
            })),
          line(ups, p => p.sleepRemaining), line(ups, p => p.nightWaiting, 'dim'),
          line(ups, p => p.volumeText, 'dim'), line(ups, p => p.balanceText, 'dim')))),
      upNext(ups),
    ]);
  },
};
