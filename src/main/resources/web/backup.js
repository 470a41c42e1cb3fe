'use strict';
// Backups: when they are made and how many are kept, the folder, backing up now, and loading one
// back with undo.

// The listed backups, kept while the screen is drawn again.
let backups = null;

screens.backup = {
  watch: ['backup', 'settings.backup'],
  async draw(el) {
    const d = await api('GET', '/api/backup');
    const plan = Object.assign({}, d.plan);
    const putPlan = () => act('PUT', '/api/backup/plan', plan);
    const words = r => r.pieces.map(p => (p.kind === 'words' ? p.text : '…')).join(' ');
    const kind = h('select', { value: plan.kind, onchange: () => { plan.kind = kind.value; putPlan(); } },
      d.planRows.map(r => h('option', { value: r.kind }, words(r))));
    const row = d.planRows.find(r => r.kind === plan.kind);
    const day = h('select', { value: plan.day, onchange: () => { plan.day = day.value; putPlan(); } },
      d.days.map(c => h('option', { value: c.value }, c.label)));
    const clock = h('input', { type: 'time', value: hhmm(plan.minute), onchange: () => { if (clock.value) { plan.minute = minutes(clock.value); putPlan(); } } });
    const keep = h('select', { value: String(d.keep), onchange: () => act('PUT', '/api/backup/keep', { keep: +keep.value }) },
      d.keepChoices.map(c => h('option', { value: c.value }, c.label)));
    add(el, [
      h('h1', null, t('page_backup')),
      band(d.band),
      field(t('page_backup_plan'), kind),
      row && h('p', null, row.pieces.map(p => (p.kind === 'day' ? day : p.kind === 'clock' ? clock : p.text + ' '))),
      h('p', { class: 'dim' }, d.planText),
      field(t('page_backup_keep'), [keep, ' ', dim(d.keepText)]),
      h('p', { class: d.insideLibrary ? 'error' : null }, d.folder),
      h('p', { class: 'buttons' },
        button(t('backup_folder_title'), () => pick('/api/backup/folder/pick', t('backup_folder_title'))),
        d.hasFolder && button(t('page_remove'), () => act('DELETE', '/api/backup/folder')),
        button(t('page_backup_now'), async () => {
          const a = await act('POST', '/api/backup/now');
          if (!a) return;
          toast(a.toast);
          if (a.pick) pick('/api/backup/folder/pick', t('backup_folder_title'));
        })),
      h('h2', null, t('page_restore')),
      d.offered && restored(null),
      h('p', { class: 'buttons' },
        button(t('page_backup_list'), () => act('GET', '/api/backup/list', undefined, l => { backups = l; })),
        button(t('backup_load_title'), () => preview('/api/backup/choose'))),
      backups && [dim(backups.place), backups.problem && h('p', { class: 'error' }, backups.problem),
        h('ul', null, backups.rows.map(r => h('li', { class: r.damaged ? 'dim' : null }, h('b', null, r.title), ' ', dim(r.sub), ' ',
          !r.damaged && button(t('page_restore'), () => preview('/api/backup/preview', { name: r.name })))))],
    ]);
  },
};

/** A refused backup tells why, in a title and a line; other failures pass as usual. */
function refused(e) {
  if (e.data?.title) return ask(e.data.title, e.data.message);
  oops(e);
}

/** Shows what a backup holds, lets the person tick what to load, and loads it. */
async function preview(path, body) {
  let p;
  try { p = await api('POST', path, body); } catch (e) { return refused(e); }
  if (!p) return; // the file window was closed, or there is none in network mode
  const boxes = {};
  const box = b => h('label', { class: 'field' }, boxes[b.id] = h('input', { type: 'checkbox', checked: b.id === 'synced' ? p.syncedOn : true }),
    h('b', null, b.title), ' ', dim(b.sub));
  const ok = await dialog(p.from, [h('p', null, p.line), [...p.boxes, p.synced].map(box), p.missing && h('p', { class: 'error' }, p.missing)],
    [[t('page_restore'), true]]);
  if (!ok) return;
  const ticked = id => !!boxes[id]?.checked;
  try {
    const r = await api('POST', '/api/backup/load', { name: p.name, covers: ticked('covers'), descriptions: ticked('descriptions'),
      picks: ticked('picks'), synced: ticked('synced') });
    await restored(r, true);
  } catch (e) { refused(e); }
  paint();
}

/** What was loaded, with keep and undo; without [r] the buttons alone, for a load still open. */
function restored(r, asking) {
  const undo = () => act('POST', '/api/backup/undo', undefined, a => toast(a.toast));
  const close = () => act('POST', '/api/backup/close');
  if (!asking) return h('p', { class: 'buttons' }, button(t('page_keep'), close), button(t('page_undo'), undo));
  return dialog(r.from, h('ul', null, r.rows.map(c => h('li', null, c.name, ': ', c.n))), [[t('page_keep'), 'keep'], [t('page_undo'), 'undo']])
    .then(v => (v === 'keep' ? close() : v === 'undo' ? undo() : null));
}
