// Marks each link to a video (pg:///videos/ or pg:///clips/) with a play sign in front of its text.
(function () {
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        var link = links[i];
        var href = link.getAttribute('href') || '';
        if ((href.indexOf('pg:///videos/') === 0 || href.indexOf('pg:///clips/') === 0)
                && !link.getAttribute('data-movie-icon')) {
            link.setAttribute('data-movie-icon', '1');
            var icon = document.createElement('span');
            icon.className = 'movie-icon';
            icon.textContent = '\u25B6 ';
            link.insertBefore(icon, link.firstChild);
        }
    }
})();
