'use strict';
// My notes: all of them, one book's with the editor that saves while typing, and the listening
// statistics.

screens.notes = {
  search: true,
  draw: (el, ups, key, uid) => (key ? bookNotes(el, key, uid) : allNotes(el)),
};

async function allNotes(el) {
  const d = await api('GET', '/api/book-notes/all?q=' + enc(G.q));
  add(el, h('h1', null, t('my_notes')),
    d.rows.length ? h('ul', null, d.rows.map(r => h('li', null, noteCard(r.card, r.bookKey), ' ', dim(r.book))))
      : h('p', { class: 'dim' }, t('page_notes_none')));
}

async function bookNotes(el, key, uid) {
  const d = await api('GET', '/api/book-notes?book=' + enc(key) + (uid ? '&note=' + enc(uid) : ''));
  const note = uid ? await api('GET', '/api/book-notes/' + enc(uid)) : null;
  const here = '#notes/' + enc(key);
  let id = note?.uid || null;
  let timer = null;
  const title = h('input', { value: note?.title || '', placeholder: t('page_note_title') });
  const text = h('textarea', { rows: 14, value: note?.text || '' });
  const saved = h('p', { class: 'dim' });
  const del = button(t('page_delete'), () => remove(), { hidden: !id });
  const save = async () => {
    clearTimeout(timer);
    try {
      const a = await api('PUT', '/api/book-notes', { uid: id, bookKey: key, title: title.value, text: text.value });
      saved.textContent = a.savedLine;
      // A new note gets its id at its first save; the address names it from then on.
      if (a.note && !id) {
        id = a.note.uid;
        del.hidden = false;
        if (location.hash === here) history.replaceState(null, '', here + '/' + enc(id));
      }
    } catch (e) { oops(e); }
  };
  const typed = () => { clearTimeout(timer); timer = setTimeout(save, d.saveWaitMs); };
  const remove = async () => {
    clearTimeout(timer);
    try {
      const gone = await api('DELETE', '/api/book-notes/' + enc(id));
      location.hash === here ? paint() : go(here);
      toast(t('page_note_deleted'), t('page_undo'), () => act('POST', '/api/book-notes/restore', gone), d.undoMs);
    } catch (e) { oops(e); }
  };
  title.addEventListener('input', typed);
  text.addEventListener('input', typed);
  add(el, [
    h('p', null, h('a', { href: '#notes' }, t('my_notes'))),
    h('div', { class: 'head' }, d.book.cover && h('img', { class: 'cover', src: src(d.book.cover), alt: '' }),
      h('div', null, h('h1', null, d.heading), d.book.opens ? h('a', { href: '#book/' + enc(key) }, d.book.line) : h('p', null, d.book.line))),
    h('p', { class: 'buttons' }, button(t('page_note_new'), () => go(here)),
      d.cards.length > 0 && h('a', { href: src('/api/book-notes/file?book=' + enc(key)), download: '' }, t('page_export'))),
    h('ul', null, d.cards.map(c => h('li', { class: c.uid === id ? 'on' : null }, noteCard(c, key)))),
    title, text, saved,
    del,
  ]);
}

screens.stats = {
  watch: ['tick'],
  async draw(el) {
    const s = await api('GET', '/api/stats');
    const most = Math.max(1, ...s.days.map(d => d.ms));
    const row = (label, text, value, max) => [h('dt', null, label), h('dd', null, value != null && h('progress', { value, max }), ' ', text)];
    add(el, h('h1', null, t('page_stats')),
      h('dl', null, row(t('page_stats_today'), s.today), row(t('page_stats_week'), s.week), row(t('page_stats_total'), s.total),
        s.dailyGoal && row(t('pref_dailyGoalMin'), s.dailyGoal, s.todayShare, 1),
        s.weeklyGoal && row(t('pref_weeklyGoalMin'), s.weeklyGoal, s.weekShare, 1)),
      h('h2', null, t('page_stats_days')),
      h('dl', null, s.days.map(d => row(d.label, d.text, d.ms, most))));
  },
};
