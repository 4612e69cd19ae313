// Wraps the function of a rule so that it is called with the script's view of the context the rule runs in (its `ctx`).
// The host's entities are objects whose properties, custom fields (`issue.fields`) and methods are read, written and
// called through their wrappers (PersistentEntityWrapper get, set, invoke). The context of an HTTP handler also gives
// the entity it is called on (issue, article, project or user), the project, the request and the response.
// `settings` are the app's settings, as the context's app configuration gives them (in the project's scope where there
// is one). An entity's `extensionProperties` are the values the app declares for its type. Other members are those
// of the context itself.
(function (fn) {
    var EntityWrapper = Java.type('jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper');
    var CHECKS = {
        is: 'fieldEquals', was: 'fieldWasEqual', becomes: 'becomes', isChanged: 'isChanged',
        oldValue: 'getOldValue', canBeReadBy: 'canBeReadBy', canBeWrittenBy: 'canBeWrittenBy'
    };

    function toScript(value) {
        return value instanceof EntityWrapper ? entity(value) : value;
    }

    function toHost(value) {
        return value && value.$$wrapper instanceof EntityWrapper ? value.$$wrapper : value;
    }

    function call(wrapper, method) {
        return function () {
            var args = Array.prototype.map.call(arguments, toHost);
            return toScript(wrapper[method](...args));
        };
    }

    function invoke(wrapper, method) {
        return function () {
            var args = Array.prototype.map.call(arguments, toHost);
            return toScript(wrapper.invoke(method, ...args));
        };
    }

    function fields(wrapper) {
        return new Proxy({}, {
            get: function (target, name) {
                if (typeof name !== 'string') return undefined;
                return CHECKS[name] ? call(wrapper, CHECKS[name]) : toScript(wrapper.get(name));
            },
            set: function (target, name, value) {
                wrapper.set(name, toHost(value));
                return true;
            }
        });
    }

    // the app's plugged values of an entity: its settings (read only) or its extension properties
    function plugged(wrapper, prefix, writable) {
        return new Proxy({}, {
            get: function (target, name) {
                return typeof name === 'string' ? toScript(wrapper.get(prefix + name)) : undefined;
            },
            set: function (target, name, value) {
                if (writable) wrapper.set(prefix + name, toHost(value));
                return writable;
            }
        });
    }

    function entity(wrapper) {
        return new Proxy({}, {
            get: function (target, name) {
                if (name === '$$wrapper') return wrapper;
                if (typeof name !== 'string') return undefined;
                if (name === 'toString') return function () { return String(wrapper.toString()); };
                if (name === 'fields' && wrapper.getEntityType() === 'Issue') return fields(wrapper);
                if (name === 'extensionProperties') return plugged(wrapper, '$$plugged.', true);
                if (name === 'isNew' || name === 'isRemoved') return wrapper[name]();
                if (CHECKS[name]) return call(wrapper, CHECKS[name]);
                if (wrapper.hasProperty(name)) return toScript(wrapper.get(name));
                if (wrapper.hasMethod(name)) return invoke(wrapper, name);
                var getter = 'get' + name.charAt(0).toUpperCase() + name.substring(1);
                if (wrapper.hasMethod(getter)) return toScript(wrapper.invoke(getter));
                return undefined;
            },
            set: function (target, name, value) {
                wrapper.set(name, toHost(value));
                return true;
            }
        });
    }

    function request(r) {
        return {
            get body() { return r.getRequest(); },
            json: function () { return JSON.parse(r.getRequest()); },
            get path() { return r.getPath(); },
            get fullPath() { return r.getFullPath(); },
            get method() { return r.getMethod(); },
            get headers() { return r.getHeaders(); },
            get parameterNames() { return r.getParameterNames(); },
            getParameter: function (name) { return r.getParameter(name); },
            getParameters: function (name) { return r.getParameters(name); }
        };
    }

    function response(r) {
        var body = null;
        var res = {
            get code() { return r.getStatus(); },
            set code(status) { r.setStatus(status); },
            get body() { return body; },
            set body(value) { body = value; r.setEntity(value); },
            json: function (value) {
                r.addHeader('Content-Type', 'application/json;charset=UTF-8');
                res.body = JSON.stringify(value);
            },
            text: function (value) {
                r.addHeader('Content-Type', 'text/plain;charset=UTF-8');
                res.body = String(value);
            },
            addHeader: function (name, value) {
                r.addHeader(name, value);
                return res;
            }
        };
        return res;
    }

    function view(context) {
        var own = {};
        if (typeof context.getTargetWrapper === 'function') {
            var target = context.getTargetWrapper();
            if (target) {
                var type = String(target.getEntityType());
                own[type.charAt(0).toLowerCase() + type.substring(1)] = entity(target);
            }
            var project = context.getProjectWrapper();
            if (project) own.project = entity(project);
            own.request = request(context.getRequest());
            own.response = response(context.getResponse());
        }
        Object.defineProperty(own, 'settings', { get: function () { return plugged(context.getAppConfiguration(), '$$plugged.setting.', false); } });
        return new Proxy(own, {
            get: function (target, name) {
                return name in target ? target[name] : context[name];
            }
        });
    }

    return function (context) {
        var ctx = view(context);
        return fn.call(ctx, ctx);
    };
});
