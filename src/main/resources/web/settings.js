'use strict';
// Settings: app and playback preferences, the equalizer and its saved curves, library folders,
// sync and the settings offer, online look-ups and the OpenRouter key, the top row, the page
// password, and what this copy is.

const APP = ['language', 'theme', 'wideLayout', 'narrowLayout', 'cardColumns', 'recentShown', 'sectionStyle', 'onClose',
  'searchRegion', 'coverDownload', 'descriptionDownload', 'ratingDownload'];
const SYNC = ['syncAtStart', 'syncOnStop', 'syncEvery', 'syncProgress', 'syncBookmarks', 'syncStatistics', 'syncSettings', 'syncNotes'];
// Playback fields with screens of their own: the queue and the equalizer.
const NOT_HERE = ['bookQueue', 'customGains', 'customName', 'savedCurves'];
const PASSES = [['coverPass', 'covers', 'settings_cover_download'], ['descriptionPass', 'descriptions', 'settings_description_download'],
  ['ratingPass', 'ratings', 'settings_rating_download']];
const LINKS = [['backup', 'page_backup'], ['sharing', 'page_sharing'], ['libraries', 'page_libraries'], ['bookmarks', 'page_bookmarks'],
  ['notes', 'my_notes'], ['stats', 'page_stats']];

const hhmm = m => String(Math.floor(m / 60)).padStart(2, '0') + ':' + String(m % 60).padStart(2, '0');
const minutes = s => { const [a, b] = s.split(':'); return +a * 60 + +b; };
const band = b => b && h('p', { class: 'band tone-' + b.tone.toLowerCase() }, b.text, ' ', dim(b.detail));

screens.settings = {
  watch: ['settings', 'sync', 'jobs', 'online'],
  async draw(el) {
    const [s, roots] = await Promise.all([api('GET', '/api/settings'), api('GET', '/api/roots')]);
    if (s.darkWhen) $('dark').media = s.darkWhen;
    add(el, [
      h('h1', null, t('page_settings')),
      h('p', { class: 'buttons' }, LINKS.map(([to, k]) => h('a', { href: '#' + to }, t(k)))),
      part(t('page_app'), APP.map(f => pref(s, 'app', f))),
      part(t('page_folders'), h('ul', null, roots.map(r => h('li', null, h('b', null, r.name), ' ', dim(r.path), ' ',
        button(t('page_remove'), async () => { if (await ask(t('page_remove'), r.path)) act('DELETE', '/api/roots/' + r.id); })))),
      h('p', { class: 'buttons' }, button(t('page_add_folder'), addFolder),
        button(t(G.scan.text ? 'page_scan_stop' : 'page_scan'), scan, { class: 'scan-button' }))),
      part(t('page_sync'), syncPart(s)),
      part(t('page_online'), online(s)),
      part(t('page_playback'), Object.keys(s.playback).filter(f => !NOT_HERE.includes(f)).map(f => pref(s, 'playback', f))),
      part(t('page_equalizer'), equalizer(s)),
      part(t('page_top_row'), topRowPart()),
      s.pageLogin && part(t('page_password'), password(s)),
      part(t('page_about'), h('p', null, s.deviceName, ' · ', s.version),
        s.releases.map(r => h('details', null, h('summary', null, r.version, ' ', dim(r.date)), h('ul', null, r.notes.map(n => h('li', null, n)))))),
    ]);
  },
};

/** The control for one preference, by what the settings tell of it. */
function pref(s, group, f) {
  const v = s[group][f];
  const o = control(s, f) || {};
  if (o.hide) return null;
  const set = value => setPref(group, { [f]: value });
  const choices = o.choices || s.choices[f];
  let input;
  if (choices) {
    input = h('select', { value: String(v), onchange: () => set(typeof v === 'number' ? +input.value : input.value) },
      choices.map(c => h('option', { value: c.value }, c.label)));
  } else if (o.time) {
    input = h('input', { type: 'time', value: hhmm(v), onchange: () => input.value && set(minutes(input.value)) });
  } else if (typeof v === 'boolean') {
    input = h('input', { type: 'checkbox', checked: v, onchange: () => set(input.checked) });
  } else if (typeof v === 'number') {
    input = h('input', { type: o.range ? 'range' : 'number', min: o.min, max: o.max, step: o.step || 1, value: v, onchange: () => set(+input.value) });
  } else {
    input = h('input', { value: v, onchange: () => set(input.value) });
  }
  return field(t('pref_' + f), [input, ' ', dim(o.text || choices?.find(c => c.value === String(v))?.hint)]);
}
/** What a field needs beyond its type: choices, a range, a time of day. */
function control(s, f) {
  const steps = list => list.map(x => ({ value: String(x.seconds ?? x.minutes), label: x.text }));
  if (/^skip2(Back|Forward)Sec$/.test(f)) return { choices: steps(s.skipSteps) };
  if (f === 'dailyGoalMin') return { choices: steps(s.dailyGoalSteps) };
  if (f === 'weeklyGoalMin') return { choices: steps(s.weeklyGoalSteps) };
  if (f === 'nightSleepMin') {
    return { choices: s.nightLengths.map(m => ({ value: String(m), label: m ? t('player_sleep_minutes', m) : t('player_sleep_chapter_end') })) };
  }
  if (f === 'nightFromMin' || f === 'nightToMin') return { time: true };
  // The speed is kept to one decimal.
  if (f === 'defaultSpeed') return { min: s.speedRange[0], max: s.speedRange[1], step: 0.1 };
  if (f === 'smartSpeed') return { hide: !G.p?.skipSilenceAvailable };
  if (f === 'boostDb') return { min: 0, max: 12 };
  if (f === 'goalReminderHour') return { min: 0, max: 23 };
  if (f === 'recentShown') return { min: 0, max: 10 };
  if (f === 'cardColumns') return s.cardColumnsRange ? { min: s.cardColumnsRange[0], max: s.cardColumnsRange[1] } : { hide: true };
  if (f === 'balance') {
    const i = (s.playback.balance - s.balanceMin) / s.balanceStep;
    return { range: true, min: s.balanceMin, max: s.balanceMax, step: s.balanceStep, text: s.balanceTexts[i] };
  }
}
async function setPref(group, body) {
  try {
    await api('PUT', '/api/settings/' + group, body);
    if ('language' in body) return location.reload();
  } catch (e) {
    if (e.status === 409 && e.data?.offer) await offer(e.data.offer);
    else oops(e);
  }
  paint();
}

/** The settings of another device, offered through the sync folder: take them or keep these.
 *  Without the offer in hand, the question is asked in general and the server tells the rest. */
async function offer(o) {
  for (;;) {
    const take = await dialog(t('page_offer_title'), h('p', null, o ? [o.device, ': ', o.hint] : t('page_offer_text')),
      [[t('page_offer_take'), true], [t('page_offer_keep'), false]]);
    if (take === null) return;
    try {
      await api('POST', '/api/sync/settings', { take, folder: o?.folder });
      return paint();
    } catch (e) {
      if (e.status !== 409 || !e.data?.offer) return oops(e);
      o = e.data.offer;
    }
  }
}

function syncPart(s) {
  const syncing = G.sync ? G.sync.syncing : s.syncing;
  return [
    band(G.sync?.band || s.syncBand),
    h('p', null, s.syncFolder || dim(t('page_sync_none'))),
    h('p', { class: 'buttons' },
      button(t('settings_sync_folder'), () => pick('/api/sync/pick', t('settings_sync_folder'))),
      s.syncFolder && button(t('page_sync_stop'), () => act('DELETE', '/api/sync/folder')),
      s.syncFolder && button(t('page_sync_now'), () => act('POST', '/api/sync/now'), { disabled: syncing }),
      s.askSettings && button(t('page_offer_title'), () => offer(null))),
    SYNC.map(f => pref(s, 'app', f)),
  ];
}

function online(s) {
  const key = h('input', { type: 'password', autocomplete: 'off', disabled: !s.keyStore });
  return [
    PASSES.map(([k, path, label]) => {
      const p = s[k];
      return h('div', null, h('h3', null, t(label)),
        h('p', { class: p.error ? 'error' : null }, p.line), dim(p.warning), ' ', dim(p.result),
        p.running && h('progress', { value: p.done, max: p.total || 1 }), ' ',
        button(t(p.running ? 'page_stop' : 'page_start'), () => act(p.running ? 'DELETE' : 'POST', '/api/' + path + '/missing')));
    }),
    h('h3', null, t('page_key')),
    h('p', null, t(s.keySet ? 'page_key_set' : 'page_key_none'), ' ', dim(t(s.keyHint))),
    !s.keyStore && h('p', { class: 'error' }, t('desktop_key_no_store')),
    h('form', { onsubmit: e => { e.preventDefault(); act('PUT', '/api/settings/key', { key: key.value }); } },
      field(t('page_key'), key), h('button', { disabled: !s.keyStore }, t('page_save')),
      s.keySet && button(t('page_remove'), () => act('DELETE', '/api/settings/key'))),
  ];
}

function equalizer(s) {
  const gains = s.equalizerGains;
  const copy = async () => {
    if (!s.copyWarns || await ask(t('page_equalizer_copy'), t('page_equalizer_copy_warn'))) {
      act('POST', '/api/settings/equalizer/copy', { id: s.equalizerShown });
    }
  };
  return [
    h('p', null, t('eq_' + s.equalizerShown), ' ', dim(s.playback.customName)),
    s.eqBands.map((b, i) => field(b, [h('input', { type: 'range', min: s.eqMinDb, max: s.eqMaxDb, step: 1, value: gains[i], disabled: !s.equalizerEditable,
      onchange: e => setPref('playback', { customGains: gains.map((g, j) => (j === i ? +e.target.value : g)) }) }), ' ', dim(gains[i] + ' dB')])),
    s.equalizerEditable && pref(s, 'playback', 'customName'),
    h('p', { class: 'buttons' },
      s.equalizerEditable ? [button(t('page_equalizer_reset'), () => act('POST', '/api/settings/equalizer/reset')),
        button(t('page_equalizer_save'), saveCurve)] : button(t('page_equalizer_copy'), copy)),
    h('ul', null, s.savedCurves.map(n => h('li', null, n, ' ',
      button(t('page_load'), () => act('POST', '/api/settings/equalizer/load', { name: n })),
      button(t('page_delete'), () => act('POST', '/api/settings/equalizer/delete', { name: n }))))),
  ];
}
/** Saves the custom curve under a name; an existing name is replaced only when the person agrees. */
async function saveCurve() {
  const name = await enter(t('page_equalizer_save'));
  if (!name) return;
  const a = await act('POST', '/api/settings/equalizer/save', { name, replace: false });
  if (a && a.exists && await ask(t('page_equalizer_save'), t('page_equalizer_replace', name))) {
    act('POST', '/api/settings/equalizer/save', { name, replace: true });
  }
}

function topRowPart() {
  const box = h('div');
  topRow().then(d => fill(box, d.rows.map(r => h('label', { class: 'field' },
    h('input', { type: 'checkbox', checked: r.on, disabled: !r.enabled, onchange: e => topRow(r.icon, e.target.checked).then(paint, oops) }),
    r.switchLabel)), dim(d.fit)), oops);
  return box;
}

function password(s) {
  const now = h('input', { type: 'password', autocomplete: 'current-password' });
  const next = h('input', { type: 'password', minLength: s.pageLoginMin, autocomplete: 'new-password' });
  const again = h('input', { type: 'password', autocomplete: 'new-password' });
  return [
    h('form', { onsubmit: async e => {
      e.preventDefault();
      if (next.value !== again.value) return toast(t('login_mismatch'));
      if (await act('POST', '/api/login/password', { password: now.value, next: next.value })) toast(t('page_password_changed'));
    } }, field(t('page_password_now'), now), field(t('page_password_next'), next), field(t('login_repeat'), again),
    h('button', null, t('page_password_change'))),
    button(t('page_logout'), async () => {
      await api('POST', '/api/login/leave').catch(() => null);
      localStorage.removeItem('session');
      location.reload();
    }),
  ];
}
