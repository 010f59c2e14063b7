document.addEventListener('deviceready', function () {
    window.plugins.nativepagetransitions.executePendingTransition(function () {}, function () {});
    document.addEventListener('click', function (event) {
        var link = event.target.closest('a[href$=".html"]');
        if (link) {
            event.preventDefault();
            window.plugins.nativepagetransitions.slide({'href': link.getAttribute('href')}, function () {}, function () {});
        }
    });
});
