'use strict';
// Sharing this library with other devices, and the libraries this copy can open: this computer's,
// shared ones found on the network (paired with their code) and ones added by address.

screens.sharing = {
  watch: ['sharing', 'sharing.state', 'sharing.event', 'sharing.settings', 'sharing.waiting', 'sharing.code'],
  async draw(el) {
    const d = await api('GET', '/api/sharing');
    const put = body => act('PUT', '/api/sharing', body, () => topBar());
    const name = h('input', { value: d.name, maxLength: d.maxName });
    const box = (on, label, f, disabled) => h('label', { class: 'field' },
      h('input', { type: 'checkbox', checked: on, disabled, onchange: e => f(e.target.checked) }), label);
    add(el, [
      h('h1', null, t('page_sharing')),
      box(d.enabled, t('page_share_on'), on => put({ enabled: on })),
      h('form', { onsubmit: e => { e.preventDefault(); put({ name: name.value }); } },
        field(t('page_share_name'), name), h('button', null, t('page_save'))),
      d.code && h('p', null, t('page_code'), ' ', h('b', { class: 'code' }, d.code), ' ',
        button(t('page_new_code'), () => act('POST', '/api/sharing/code'))),
      d.address && h('p', null, t('page_address'), ' ', h('b', null, d.address)),
      d.running && h('p', { class: 'dim' }, tp('page_listeners', d.listeners, d.listeners)),
      d.note && h('p', { class: 'band warn' }, d.note),
      h('p', { class: 'dim' }, d.hint),
      box(d.searching, t('page_share_search'), on => put({ searching: on }), !d.canSearch),
      h('p', null, h('a', { href: '#libraries' }, t('page_libraries'))),
    ]);
  },
};

screens.libraries = {
  watch: ['libraries', 'sharing.settings', 'tick'],
  async draw(el) {
    const d = await api('GET', '/api/libraries');
    const address = h('input');
    const code = h('input', { autocomplete: 'off' });
    const added = a => { toast(t('page_library_added', a.name)); topBar(); };
    const withCode = (path, id) => async () => {
      const c = await enter(t('page_code'));
      if (c) act('POST', '/api/libraries/' + path, { id, code: c }, added);
    };
    add(el, [
      h('h1', null, t('page_libraries')),
      h('ul', null, d.rows.map(r => h('li', { class: r.active ? 'on' : null }, r.name, ' ',
        r.found && dim(t('page_library_found')), ' ', dim(r.awayText), ' ',
        !r.active && r.canOpen && button(t('page_open'), () => act('POST', '/api/libraries/choose', { id: r.id }, () => topBar())),
        r.found && button(t('page_pair'), withCode('pair', r.id)),
        r.away === 'NEEDS_CODE' && button(t('page_code_again'), withCode('code', r.id)),
        r.canForget && button(t('page_forget'), async () => {
          if (await ask(t('page_forget'), r.name)) act('POST', '/api/libraries/forget', { id: r.id }, () => topBar());
        })))),
      h('h2', null, t('page_library_add')),
      h('form', { onsubmit: e => { e.preventDefault(); act('POST', '/api/libraries/add', { address: address.value, code: code.value }, added); } },
        field(t('page_address'), address), field(t('page_code'), code), h('button', null, t('page_add'))),
    ]);
  },
};
