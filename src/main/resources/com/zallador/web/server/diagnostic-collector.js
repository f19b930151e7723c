// The page's calls to the server's endpoints.
'use strict';

const $ = id => document.getElementById(id);
let items = null;

async function call(method, url, body) {
    const response = await fetch(url, {method: method, body: body});
    const text = await response.text();
    if (!response.ok) {
        let message = response.status + ' ' + response.statusText;
        try {
            message = JSON.parse(text).message;
        } catch (e) { }
        throw new Error(message);
    }
    return {text: text, location: response.headers.get('Location')};
}

// Runs an action on a click, showing the message of any error.
function run(action) {
    return async () => {
        $('error').textContent = '';
        try {
            await action();
        } catch (e) {
            $('error').textContent = e.message;
        }
    };
}

function element(tag, properties, ...children) {
    const node = Object.assign(document.createElement(tag), properties);
    node.append(...children);
    return node;
}

function checkboxes(title, map) {
    return element('div', {}, element('h3', {textContent: title}),
            ...Object.keys(map).map(key => element('label', {},
                    element('input', {type: 'checkbox', checked: map[key], onchange: e => map[key] = e.target.checked}),
                    ' ' + key, element('br'))));
}

async function loadAll() {
    await loadItems();
    await loadLogging();
}

async function loadItems() {
    items = JSON.parse((await call('GET', '/file-collection')).text);
    $('items').replaceChildren(...items.profiles.map(profile => checkboxes('Profile ' + profile.name, profile.items)),
            checkboxes('Installation', items.installItems));
    $('sum-dir').value = items.updateManager.directory || '';
    $('sum-fixes').checked = items.updateManager.fixes;
    $('sum-logs').checked = items.updateManager.logs;
    $('validator').checked = items.shouldRunInstallationValidator;
}

async function saveItems() {
    items.updateManager = {directory: $('sum-dir').value || null,
            fixes: $('sum-fixes').checked, logs: $('sum-logs').checked};
    items.shouldRunInstallationValidator = $('validator').checked;
    await call('PUT', '/file-collection', JSON.stringify(items));
    await loadItems();
}

async function createArchive() {
    await saveItems();
    $('download').hidden = true;
    const progress = (await call('POST', '/file-collection/archive')).location;
    let archive;
    do {
        await new Promise(resolve => setTimeout(resolve, 500));
        archive = JSON.parse((await call('GET', progress)).text);
        $('archive-status').textContent = archive.status;
        $('archive-log').textContent = archive.log;
    } while (archive.status === 'RUNNING');
    if (archive.downloadLink) {
        Object.assign($('download'), {href: archive.downloadLink, textContent: 'Download ' + archive.file, hidden: false});
    }
}

async function loadLogging() {
    const setup = JSON.parse((await call('GET', '/logging-setup')).text);
    $('logging').replaceChildren(...Object.keys(setup).map(profile => element('div', {},
            element('h3', {textContent: 'Profile ' + profile}),
            element('table', {}, ...Object.keys(setup[profile]).map(
                    category => loggerRow(profile, category, setup[profile][category])), loggerRow(profile, '', '')))));
}

// One logger of a profile; an empty category makes the row that adds a logger.
function loggerRow(profile, category, level) {
    const url = name => '/logging-setup/' + encodeURIComponent(profile) + '/' + encodeURIComponent(name);
    const name = element('input', {value: category, readOnly: category !== '', placeholder: 'category'});
    const value = element('input', {value: level, placeholder: 'level'});
    const change = element('button', {textContent: category ? 'Change' : 'Add', onclick: run(async () => {
        await call('PUT', url(name.value), value.value);
        await loadLogging();
    })});
    const row = element('tr', {}, element('td', {}, name), element('td', {}, value), element('td', {}, change));
    if (category) {
        row.append(element('td', {}, element('button', {textContent: 'Delete', onclick: run(async () => {
            await call('DELETE', url(category));
            await loadLogging();
        })})));
    }
    return row;
}

$('set-install-dir').onclick = run(async () => {
    await call('PUT', '/install-dir', $('install-dir').value);
    await loadAll();
});
$('save-items').onclick = run(saveItems);
$('create-archive').onclick = run(createArchive);
run(async () => {
    $('install-dir').value = (await call('GET', '/install-dir')).text;
    await loadAll();
})();
