// Scrolls the page to the first image whose src ends with the given name (an anchor "#image..." of
// a page link).
function scrollToElementByImageSrc(src) {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        var imageSrc = images[i].getAttribute('src') || '';
        if (imageSrc === src || imageSrc.slice(-src.length - 1) === '/' + src
                || imageSrc.slice(-src.length) === src) {
            images[i].scrollIntoView(true);
            return true;
        }
    }
    return false;
}
