'use strict';
// The library list: views, search, sections, the new-library question, scanning, and library
// folders with the page's own folder browser in network mode.

const VIEWS = ['TITLE', 'AUTHOR', 'ADDED'];
// The book shown beside the list, in a layout with a pane.
let selected = null;

screens.library = {
  search: true,
  watch: ['library', 'newlibrary', 'libraries', 'jobs', 'online', 'tick'],
  async draw(el) {
    const [d, n] = await Promise.all([
      api('GET', '/api/library?q=' + enc(G.q) + (selected ? '&selected=' + enc(selected) : '')),
      api('GET', '/api/newlibrary'),
    ]);
    const lay = matchMedia('(orientation: landscape)').matches ? d.wide : d.narrow;
    const book = lay.pane && d.paneBook;
    const list = h('div', { class: 'list' },
      n.question && newLibrary(n.question),
      h('p', { class: 'views' },
        VIEWS.map(v => button(t('page_view_' + v.toLowerCase()) + (d.view === v ? (d.descending ? ' ↓' : ' ↑') : ''),
          () => act('POST', '/api/library/view', { view: v }), { class: d.view === v ? 'on' : null })),
        ' ', dim(d.count), ' ',
        d.editable && [button(t(G.scan.text ? 'page_scan_stop' : 'page_scan'), scan, { class: 'scan-button' }), ' ',
          h('a', { href: '#settings' }, t('page_folders'))]),
      d.awayText && h('p', { class: 'band warn' }, d.awayText),
      !d.hasBooks && (d.editable ? h('p', null, button(t('page_add_folder'), addFolder)) : h('p', null, d.emptyShared)),
      d.sections.map(s => section(s, d, lay, book)));
    if (!book) return add(el, list);
    list.style.flexBasis = lay.listPercent + '%';
    const side = h('div', { class: 'pane' });
    await drawBook(side, book);
    add(el, h('div', { class: 'split' }, list, side));
  },
};

function scan() {
  return act(G.scan.text ? 'DELETE' : 'POST', '/api/scan');
}

function section(s, d, lay, book) {
  const recent = s.kind === 'RECENT';
  const shut = recent && d.recentCollapsed;
  const rows = h('div', { class: 'rows ' + lay.style.toLowerCase() });
  if (lay.style !== 'ROWS') rows.style.gridTemplateColumns = `repeat(${lay.columns}, minmax(0, 1fr))`;
  if (!shut) add(rows, s.rows.map(r => row(r, lay, book)));
  return h('section', null,
    s.label && h('h2', null, recent
      ? button((shut ? '▸ ' : '▾ ') + s.label, () => act('POST', '/api/library/recent', { collapsed: !shut }), { class: 'link' })
      : s.label),
    rows);
}

function row(r, lay, book) {
  return h('a', {
    class: 'row' + (r.key === book ? ' on' : ''), href: '#book/' + enc(r.key), title: r.title,
    onclick: lay.pane ? e => { e.preventDefault(); selected = r.key; paint(); } : null,
  },
  r.cover ? h('img', { class: 'cover', src: src(r.cover), alt: '', loading: 'lazy' }) : h('span', { class: 'cover' }),
  lay.style !== 'COVERS' && h('span', { class: 'text' },
    h('b', null, r.title), r.read && h('span', { class: 'read', title: t('library_meta_read') }, ' ✓'), h('br'),
    r.author, h('br'), dim(r.meta),
    r.badgeText && h('span', { class: 'badge' }, r.badgeText),
    r.noteLine && h('span', { class: 'note' }, r.noteLine)),
  h('progress', { value: r.fraction, max: 1 }));
}

function newLibrary(q) {
  const s = h('select', { value: q.value }, q.choices.map(c => h('option', { value: c.value, title: c.hint }, c.label)));
  const answer = download => act('POST', '/api/newlibrary/answer', { kind: q.kind, download, setting: s.value });
  return h('div', { class: 'card' }, h('b', null, q.title), h('p', null, q.body), field(q.fromNowOn, s),
    h('p', { class: 'buttons' }, button(q.download, () => answer(true)), button(q.notNow, () => answer(false))));
}

/** Where a folder comes from: undefined for the computer's own folder window, {path} from the
 *  page's folder browser in network mode, null when the person cancelled. */
async function pickPath(title) {
  const s = await api('GET', '/api/settings');
  if (!s.pageFolders) return undefined;
  const box = h('div', { class: 'folders' });
  let here = null;
  const open = async path => {
    const f = await api('GET', '/api/folders' + (path ? '?path=' + enc(path) : '')).catch(e => oops(e));
    if (!f) return;
    here = f.path;
    box.replaceChildren(h('p', null, f.path || ''), h('ul', null,
      f.up && h('li', null, button('..', () => open(f.parent), { class: 'link' })),
      f.folders.map(x => h('li', null, button(x.name, () => open(x.path), { class: 'link' })))));
  };
  await open(null);
  return await dialog(title, box, [[t('page_choose_folder'), true]]) && here ? { path: here } : null;
}
/** Sends a folder to one of the pick routes; the answer, or undefined when nothing was taken. */
async function pick(path, title) {
  try {
    const body = await pickPath(title);
    if (body !== null) return act('POST', path, body);
  } catch (e) { oops(e); }
}
const addFolder = () => pick('/api/roots/pick', t('library_add_folder'));
