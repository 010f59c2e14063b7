document.addEventListener('deviceready', function () {
    alert('A new version of this app has been installed.');
});
