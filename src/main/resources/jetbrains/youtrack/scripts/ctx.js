// Wraps the function of a rule so that it is called with the context the rule runs in.
(function (fn) {
    return function (ctx) {
        return fn.call(ctx, ctx);
    };
});
