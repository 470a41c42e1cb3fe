'use strict';
// The queue of books to play next, and all bookmarks of the library.

screens.queue = {
  watch: ['library', 'settings', 'tick'],
  async draw(el) {
    const d = await api('GET', '/api/queue');
    const keys = d.rows.map(r => r.key);
    const put = (list, putBack) => act('PUT', '/api/queue', { keys: list, putBack });
    const move = (i, by) => {
      const list = keys.slice();
      [list[i], list[i + by]] = [list[i + by], list[i]];
      put(list);
    };
    add(el, [
      h('h1', null, t('page_queue')),
      h('p', null, d.summary),
      h('ol', { class: 'queue' }, d.rows.map((r, i) => h('li', null,
        r.cover ? h('img', { class: 'cover small', src: src(r.cover), alt: '' }) : h('span', { class: 'cover small' }),
        h('a', { href: '#book/' + enc(r.key) }, r.title), ' ', dim(r.line), ' ',
        button('↑', () => move(i, -1), { disabled: i === 0, title: t('page_up') }),
        button('↓', () => move(i, 1), { disabled: i === keys.length - 1, title: t('page_down') }),
        button(t('page_remove'), async () => {
          if (await put(keys.filter(x => x !== r.key))) toast(r.title, t('page_undo'), () => put(keys, r.key), d.undoMs);
        })))),
      d.thenSeries && h('p', { class: 'dim' }, d.thenSeries),
      h('label', null, h('input', { type: 'checkbox', checked: d.seriesOn,
        onchange: e => act('PUT', '/api/settings/playback', { queueSeries: e.target.checked }) }), ' ', t('pref_queueSeries')),
    ]);
  },
};

screens.bookmarks = {
  search: true,
  watch: ['library', 'tick'],
  async draw(el) {
    const d = await api('GET', '/api/bookmarks?q=' + enc(G.q));
    add(el, [
      h('h1', null, t('page_bookmarks')),
      h('p', { class: 'dim' }, d.count),
      d.empty && h('p', null, d.empty),
      d.groups.map(g => h('section', null, h('h2', null, g.title, ' ', dim(g.sub)), h('ul', null, g.rows.map(markRow)))),
    ]);
  },
};
