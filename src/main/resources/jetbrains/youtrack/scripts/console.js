// The `console` of a script context: writes to the log of the script that is running ($$logger).
(function () {
    function write(level) {
        return function () {
            var parts = Array.prototype.map.call(arguments, function (part) {
                return typeof part === 'string' ? part : JSON.stringify(part);
            });
            globalThis.$$logger.get()[level](parts.join(' '));
        };
    }

    return {
        log: write('info'),
        info: write('info'),
        warn: write('warn'),
        error: write('error'),
        debug: write('debug'),
        trace: write('trace')
    };
})();
