var selected = null;

function showMessage(text) {
    var message = document.getElementById('message');
    message.textContent = text || '';
    message.hidden = !text;
}

// Shows the message of a response whose code is 1, and stops the chain there.
function check(response) {
    if (response && response.code === 1) {
        showMessage(response.message);
        throw new Error(response.message);
    }
    showMessage('');
    return response;
}

function call(url, form) {
    return fetch(url, form ? {method: 'POST', body: form} : {}).then(function (r) { return r.json(); }).then(check);
}

function formOf(fields) {
    var form = new FormData();
    Object.keys(fields).forEach(function (key) { form.append(key, fields[key]); });
    return form;
}

function rssById(id) {
    return RSSS.find(function (rss) { return rss.id === id; });
}

function loadEntries() {
    call('getFeeds').then(function (feeds) {
        var entries = document.getElementById('entries');
        entries.textContent = '';
        feeds.filter(function (feed) {
            return !selected || feed.rss === selected.rss || feed.catId === selected.cat;
        }).sort(function (a, b) { return b.date - a.date; }).forEach(function (feed) {
            var article = document.createElement('article');
            var title = document.createElement('h3');
            var link = document.createElement('a');
            link.href = feed.link;
            link.target = '_blank';
            link.textContent = feed.title;
            title.appendChild(link);
            var rss = rssById(feed.rss);
            var meta = document.createElement('div');
            meta.className = 'meta';
            meta.textContent = [feed.author, new Date(feed.date).toLocaleString(), rss ? rss.title : feed.rss, feed.cat].join(' · ');
            var description = document.createElement('p');
            description.textContent = feed.description;
            var read = document.createElement('button');
            read.textContent = 'Mark read';
            read.onclick = function () { call('markRead?id=' + encodeURIComponent(feed.id)).then(loadEntries); };
            [title, meta, description, read].forEach(function (e) { article.appendChild(e); });
            entries.appendChild(article);
        });
    });
}

function loadFilters() {
    call('getFilters?rss=' + encodeURIComponent(selected.rss)).then(function (regexes) {
        var filters = document.getElementById('filters');
        filters.textContent = '';
        regexes.forEach(function (regex) {
            var li = document.createElement('li');
            var remove = document.createElement('button');
            remove.textContent = 'Remove';
            remove.onclick = function () { call('delFilter', formOf({rss: selected.rss, regex: regex})).then(loadFilters); };
            li.textContent = regex + ' ';
            li.appendChild(remove);
            filters.appendChild(li);
        });
    });
}

function select(rss, cat) {
    selected = rss || cat ? {rss: rss, cat: cat} : null;
    document.getElementById('rss').hidden = !rss;
    if (rss) {
        var found = rssById(rss);
        document.getElementById('rssTitle').textContent = found ? found.title : rss;
        document.querySelector('#editRss [name=cat]').value = found ? found.cat : '';
        loadFilters();
    }
    loadEntries();
}

document.querySelectorAll('#menu [data-rss]').forEach(function (a) {
    a.onclick = function () { select(a.dataset.rss, null); return false; };
});
document.querySelectorAll('#menu [data-cat]').forEach(function (a) {
    a.onclick = function () { select(null, a.dataset.cat); return false; };
});
document.getElementById('all').onclick = function () { select(null, null); return false; };

document.getElementById('addRss').onsubmit = function () {
    call('addRss', new FormData(this)).then(function () { location.reload(); });
    return false;
};
document.getElementById('editRss').onsubmit = function () {
    var form = new FormData(this);
    form.append('id', selected.rss);
    call('editRss', form).then(function () { location.reload(); });
    return false;
};
document.getElementById('addFilter').onsubmit = function () {
    var form = new FormData(this);
    form.append('rss', selected.rss);
    call('addFilter', form).then(loadFilters);
    this.reset();
    return false;
};
document.getElementById('deleteRss').onclick = function () {
    call('deleteRss?id=' + encodeURIComponent(selected.rss)).then(function () { location.reload(); });
};

CATS.forEach(function (cat) {
    var option = document.createElement('option');
    option.value = cat.name;
    document.getElementById('cats').appendChild(option);
});
loadEntries();
