/*
 * Column mapping diagram: draws the source and target columns of TransformColumnsDiagram with
 * jsPlumb (window.jsPlumb, from the jsplumb npm package). Loaded both as a module and as a script,
 * so it only assigns window members and does nothing when they already exist.
 */
(function () {
    if (window.com_norsator_symmetric_console_ui_screen_configure_TransformColumnsDiagram) {
        return;
    }

    var ROW_HEIGHT = 36;
    var TOP = 20;
    var SOURCE_LEFT = 20;
    var TARGET_LEFT = 480;
    var EMPTY = 'empty';
    var REMOVE = 'remove';

    function sorted(set) {
        return (set || []).slice().sort(function (a, b) {
            return a.toLowerCase().localeCompare(b.toLowerCase());
        });
    }

    function draw(el, state) {
        if (el.__columnsPlumb) {
            el.__columnsPlumb.reset();
        }
        el.innerHTML = '';
        var server = el.$server;
        var nodes = {};
        var ids = {};
        var loading = true;
        var count = 0;
        var transformColumns = state.transformColumnSet || [];

        var plumb = window.jsPlumb.getInstance({
            Container: el,
            Connector: ['Bezier', { curviness: 50 }],
            PaintStyle: { stroke: '#8a94a3', strokeWidth: 2 },
            Endpoint: ['Dot', { radius: 5 }],
            ConnectionsDetachable: false
        });
        el.__columnsPlumb = plumb;

        function clearSelection() {
            var selected = el.querySelectorAll('.transform-node.selected');
            for (var i = 0; i < selected.length; i++) {
                selected[i].classList.remove('selected');
            }
            plumb.getAllConnections().forEach(function (c) {
                c.removeClass('selected');
            });
        }

        function addNode(id, text, side, index, pk, pseudo) {
            var node = document.createElement('div');
            node.id = el.id + '-' + side + '-' + (count++);
            node.className = 'transform-node transform-node-' + side + (pseudo ? ' pseudo' : '');
            node.style.left = (side === 'source' ? SOURCE_LEFT : TARGET_LEFT) + 'px';
            node.style.top = (TOP + index * ROW_HEIGHT) + 'px';
            var name = document.createElement('span');
            name.className = 'transform-node-name';
            name.textContent = text;
            node.appendChild(name);
            if (pk) {
                var key = document.createElement('span');
                key.className = 'transform-node-count';
                key.textContent = 'PK';
                node.appendChild(key);
            }
            el.appendChild(node);
            nodes[id] = node;
            ids[node.id] = id;
            node.addEventListener('click', function (e) {
                e.stopPropagation();
                clearSelection();
                node.classList.add('selected');
                var event = {};
                event[side] = id;
                server.onSelection(event);
            });
            if (!state.readOnly) {
                if (side === 'source') {
                    plumb.addEndpoint(node, { anchor: 'Right', isSource: true, maxConnections: -1 });
                } else {
                    plumb.makeTarget(node, { anchor: 'Left', maxConnections: -1 });
                }
            }
            return node;
        }

        function overlay(label, css, location, callback) {
            return ['Label', { label: label, cssClass: 'transform-overlay ' + css, location: location,
                events: { click: function (o, e) {
                    if (e) {
                        e.stopPropagation();
                    }
                    var c = o.component;
                    callback({ source: ids[c.sourceId], target: ids[c.targetId] });
                } } }];
        }

        function link(source, target, label, dashed) {
            if (!nodes[source] || !nodes[target]) {
                return;
            }
            var spec = { source: nodes[source], target: nodes[target], anchors: ['Right', 'Left'], endpoint: 'Blank',
                cssClass: dashed ? 'transform-link dashed' : 'transform-link',
                overlays: [['Arrow', { location: 1, width: 10, length: 10 }]] };
            if (label) {
                spec.overlays.push(['Label', { label: label, cssClass: 'transform-link-label', location: 0.3 }]);
            }
            if (target !== REMOVE) {
                spec.overlays.push(overlay('\u270E', 'edit', 0.5, function (e) { server.onEditOverlayClick(e); }));
            }
            if (!state.readOnly) {
                spec.overlays.push(overlay('\u2715', 'delete', 0.7, function (e) { server.onDeleteOverlayClick(e); }));
            }
            var connection = plumb.connect(spec);
            if (connection && source === 'source-col:' + state.selectedSourceColumn
                    && target === 'target-col:' + state.selectedTargetColumn) {
                connection.addClass('selected');
            }
        }

        plumb.batch(function () {
            var sourcePk = state.sourcePkSet || [];
            var targetPk = state.targetPkSet || [];
            addNode(EMPTY, '(no source column)', 'source', 0, false, true);
            sorted(state.sourceColumnSet).forEach(function (c, i) {
                var node = addNode('source-col:' + c, c, 'source', i + 1, sourcePk.indexOf(c) >= 0, false);
                if (c === state.selectedSourceColumn) {
                    node.classList.add('selected');
                }
            });
            addNode(REMOVE, '(remove)', 'target', 0, false, true);
            var targets = sorted(state.targetColumnSet);
            targets.forEach(function (c, i) {
                var node = addNode('target-col:' + c, c, 'target', i + 1, targetPk.indexOf(c) >= 0, false);
                if (c === state.selectedTargetColumn) {
                    node.classList.add('selected');
                }
            });
            if (!state.readOnly) {
                var add = document.createElement('button');
                add.className = 'transform-add-column';
                add.textContent = '+ Add Column';
                add.style.left = TARGET_LEFT + 'px';
                add.style.top = (TOP + (targets.length + 1) * ROW_HEIGHT) + 'px';
                add.addEventListener('click', function (e) {
                    e.stopPropagation();
                    server.onAddTargetColumnButtonClick();
                });
                el.appendChild(add);
            }

            var rows = Math.max((state.sourceColumnSet || []).length, targets.length + 1) + 1;
            el.style.height = (TOP * 2 + rows * ROW_HEIGHT) + 'px';
            var used = {};
            transformColumns.forEach(function (tc) {
                var remove = tc.label && tc.label.indexOf('remove') === 0;
                var source = tc.sourceColumn == null ? EMPTY : 'source-col:' + tc.sourceColumn;
                var target = remove ? REMOVE : 'target-col:' + tc.targetColumn;
                link(source, target, remove ? null : tc.label, false);
                [tc.sourceColumn, tc.targetColumn].forEach(function (c) {
                    if (c != null) {
                        used[c.toLowerCase()] = true;
                    }
                });
            });
            if (state.autoMap) {
                (state.sourceColumnSet || []).forEach(function (s) {
                    if (used[s.toLowerCase()]) {
                        return;
                    }
                    targets.forEach(function (t) {
                        if (t.toLowerCase() === s.toLowerCase()) {
                            link('source-col:' + s, 'target-col:' + t, null, true);
                        }
                    });
                });
            }
        });

        plumb.bind('click', function (connection, e) {
            if (e) {
                e.stopPropagation();
                // A click on an action overlay has its own callback.
                if (e.target.closest && e.target.closest('.transform-overlay')) {
                    return;
                }
            }
            clearSelection();
            connection.addClass('selected');
            server.onSelection({ source: ids[connection.sourceId], target: ids[connection.targetId] });
        });

        plumb.bind('beforeDrop', function (info) {
            return !state.readOnly && ids[info.targetId] !== undefined
                    && (ids[info.targetId] === REMOVE || ids[info.targetId].indexOf('target-col:') === 0);
        });

        plumb.bind('connection', function (info) {
            if (!loading) {
                server.onConnection({ source: ids[info.sourceId], target: ids[info.targetId] });
            }
        });

        el.onclick = function (e) {
            if (e.target === el) {
                clearSelection();
                server.onSelection({});
            }
        };
        loading = false;
    }

    window.com_norsator_symmetric_console_ui_screen_configure_TransformColumnsDiagram = function (el) {
        // A diagram replaced before this call arrived is passed as null.
        if (!el) {
            return;
        }
        el.$server.getCurState().then(function (json) {
            if (json) {
                window.jsPlumb.ready(function () {
                    draw(el, JSON.parse(json));
                });
            }
        });
    };
})();
