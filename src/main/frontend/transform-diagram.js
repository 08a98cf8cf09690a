/*
 * Table transform diagram: draws the source and target tables of TransformDiagram with jsPlumb
 * (window.jsPlumb, from the jsplumb npm package). Loaded both as a module and as a script, so it
 * only assigns window members and does nothing when they already exist.
 */
(function () {
    if (window.com_norsator_symmetric_console_ui_screen_configure_TransformDiagram) {
        return;
    }

    var ROW_HEIGHT = 40;
    var TOP = 20;
    var SOURCE_LEFT = 20;
    var TARGET_LEFT = 480;

    function draw(el, state) {
        if (el.__transformPlumb) {
            el.__transformPlumb.reset();
        }
        el.innerHTML = '';
        var server = el.$server;
        var nodes = {};
        var ids = {};
        var loading = true;
        var count = 0;

        var plumb = window.jsPlumb.getInstance({
            Container: el,
            Connector: ['Bezier', { curviness: 50 }],
            PaintStyle: { stroke: '#8a94a3', strokeWidth: 2 },
            Endpoint: ['Dot', { radius: 5 }],
            ConnectionsDetachable: false
        });
        el.__transformPlumb = plumb;

        function clearSelection() {
            var selected = el.querySelectorAll('.transform-node.selected');
            for (var i = 0; i < selected.length; i++) {
                selected[i].classList.remove('selected');
            }
            plumb.getAllConnections().forEach(function (c) {
                c.removeClass('selected');
            });
        }

        function addNode(table, side, index) {
            var node = document.createElement('div');
            node.id = el.id + '-' + side + '-' + (count++);
            node.className = 'transform-node transform-node-' + side + (table.exists === false ? ' missing' : '');
            node.style.left = (side === 'source' ? SOURCE_LEFT : TARGET_LEFT) + 'px';
            node.style.top = (TOP + index * ROW_HEIGHT) + 'px';
            var name = document.createElement('span');
            name.className = 'transform-node-name';
            if (side === 'source') {
                name.innerHTML = table.name;
            } else {
                name.textContent = table.name;
            }
            node.appendChild(name);
            if (table.mappedColumnCount != null) {
                var badge = document.createElement('span');
                badge.className = 'transform-node-count';
                badge.textContent = table.mappedColumnCount;
                node.appendChild(badge);
            }
            if (table.exists === false) {
                node.title = 'Table does not exist';
            }
            var selectedName = side === 'source' ? state.selectedSourceTableName : state.selectedTargetTableName;
            if (table.name === selectedName) {
                node.classList.add('selected');
            }
            el.appendChild(node);
            var id = side + ':' + table.name;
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
        }

        function overlay(label, css, callback) {
            return ['Label', { label: label, cssClass: 'transform-overlay ' + css, location: 0.5,
                events: { click: function (o, e) {
                    if (e) {
                        e.stopPropagation();
                    }
                    var c = o.component;
                    callback({ source: ids[c.sourceId], target: ids[c.targetId] });
                } } }];
        }

        function link(source, target, dashed) {
            if (!nodes[source] || !nodes[target]) {
                return;
            }
            var spec = { source: nodes[source], target: nodes[target], anchors: ['Right', 'Left'], endpoint: 'Blank',
                cssClass: dashed ? 'transform-link dashed' : 'transform-link' };
            if (!dashed) {
                spec.overlays = [['Arrow', { location: 1, width: 10, length: 10 }]];
                var actions = [overlay('\u270E', 'edit', function (e) { server.onEditOverlayClick(e); }),
                    overlay('\u21C6', 'map-columns', function (e) { server.onMapColumnsOverlayClick(e); })];
                if (!state.readOnly) {
                    actions.push(overlay('\u2715', 'delete', function (e) { server.onDeleteOverlayClick(e); }));
                }
                // The action overlays sit side by side in the middle of the line.
                actions.forEach(function (a, i) {
                    a[1].location = 0.3 + i * 0.2;
                    spec.overlays.push(a);
                });
            }
            var connection = plumb.connect(spec);
            if (connection && source === 'source:' + state.selectedSourceTableName
                    && target === 'target:' + state.selectedTargetTableName) {
                connection.addClass('selected');
            }
        }

        plumb.batch(function () {
            (state.sourceTableSet || []).forEach(function (t, i) { addNode(t, 'source', i); });
            (state.targetTableSet || []).forEach(function (t, i) { addNode(t, 'target', i); });
            var linkMap = state.linkMap || {};
            Object.keys(linkMap).forEach(function (s) {
                linkMap[s].forEach(function (t) { link('source:' + s, 'target:' + t, false); });
            });
            var rows = Math.max((state.sourceTableSet || []).length, (state.targetTableSet || []).length);
            el.style.height = (TOP * 2 + rows * ROW_HEIGHT) + 'px';
            var autoLinkMap = state.autoLinkMap || {};
            Object.keys(autoLinkMap).forEach(function (s) {
                link('source:' + s, 'target:' + autoLinkMap[s], true);
            });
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
            return !state.readOnly && ids[info.targetId] && ids[info.targetId].indexOf('target:') === 0;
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

    window.com_norsator_symmetric_console_ui_screen_configure_TransformDiagram = function (el) {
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
