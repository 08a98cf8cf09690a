/*
 * Configure Canvas diagram: draws the endpoints and links of ConfigCanvasDiagram with jsPlumb
 * (window.jsPlumb, from the jsplumb npm package). Loaded both as a module and as a script, so it
 * only assigns window members and does nothing when they already exist.
 */
(function () {
    if (window.com_norsator_symmetric_console_ui_screen_ConfigCanvasDiagram) {
        return;
    }

    var LINK_STYLE = { stroke: '#8a94a3', strokeWidth: 2 };
    var DOT = ['Dot', { radius: 5 }];

    function find(list, test) {
        for (var i = 0; i < list.length; i++) {
            if (test(list[i])) {
                return list[i];
            }
        }
        return null;
    }

    function linkLabel(link) {
        var text = String(link.outgoingTableCount) + (link.outgoingTransformed ? '*' : '');
        if (link.incomingTableCount > 0 || link.incomingTransformed) {
            text += ' / ' + link.incomingTableCount + (link.incomingTransformed ? '*' : '');
        }
        return text;
    }

    function draw(el, state) {
        if (el.__canvasPlumb) {
            el.__canvasPlumb.reset();
        }
        el.innerHTML = '';
        var server = el.$server;
        var canSelect = state.allowSelectionAndConnection;
        var canConnect = canSelect && !state.readOnly;
        var nodes = {};
        var loading = true;
        var movedAt = 0;

        var plumb = window.jsPlumb.getInstance({
            Container: el,
            Connector: ['Bezier', { curviness: 60 }],
            PaintStyle: LINK_STYLE,
            Endpoint: DOT,
            ConnectionsDetachable: false
        });
        el.__canvasPlumb = plumb;

        function clearSelection() {
            var selected = el.querySelectorAll('.canvas-node.selected');
            for (var i = 0; i < selected.length; i++) {
                selected[i].classList.remove('selected');
            }
            plumb.getAllConnections().forEach(function (c) {
                c.removeClass('selected');
            });
        }

        function connected(a, b) {
            return plumb.getAllConnections().some(function (c) {
                return (c.sourceId === a && c.targetId === b) || (c.sourceId === b && c.targetId === a);
            });
        }

        plumb.batch(function () {
            state.endpointList.forEach(function (endpoint) {
                var node = document.createElement('div');
                node.id = endpoint.guid;
                node.className = 'canvas-node';
                node.style.left = endpoint.x + 'px';
                node.style.top = endpoint.y + 'px';
                var body = document.createElement('div');
                body.className = 'canvas-node-body';
                body.innerHTML = endpoint.html || '';
                node.appendChild(body);
                var label = document.createElement('div');
                label.className = 'canvas-node-label';
                label.textContent = endpoint.id;
                node.appendChild(label);
                if (endpoint.stateIconSrc) {
                    var badge = document.createElement('img');
                    badge.className = 'canvas-node-badge';
                    badge.src = endpoint.stateIconSrc;
                    node.appendChild(badge);
                }
                if (endpoint.guid === state.selectedEndpointGuid) {
                    node.classList.add('selected');
                }
                el.appendChild(node);
                nodes[endpoint.guid] = node;

                plumb.draggable(node, {
                    stop: function () {
                        movedAt = Date.now();
                        server.onNodeMoved({ id: endpoint.guid, x: parseInt(node.style.left, 10) || 0,
                            y: parseInt(node.style.top, 10) || 0 });
                    }
                });
                node.addEventListener('click', function (e) {
                    e.stopPropagation();
                    // A drag ends with a click on the node, which must not select it.
                    if (canSelect && Date.now() - movedAt > 300) {
                        clearSelection();
                        node.classList.add('selected');
                        server.onNodeSelected({ id: endpoint.guid });
                    }
                });
                if (canConnect) {
                    plumb.addEndpoint(node, { uuid: endpoint.guid + '-source', anchor: 'Right', isSource: true,
                        maxConnections: -1, cssClass: 'canvas-link-handle' });
                    plumb.makeTarget(node, { uuid: endpoint.guid + '-target', anchor: 'Left', isTarget: true,
                        createEndpoint: true, maxConnections: -1, allowLoopback: false });
                }
            });

            state.endpointList.forEach(function (endpoint) {
                (endpoint.linkList || []).forEach(function (link) {
                    var source = endpoint.guid;
                    var target = link.targetEndpointGuid;
                    if (!nodes[target] || connected(source, target)) {
                        return;
                    }
                    var spec = {
                        cssClass: 'canvas-link',
                        overlays: [['Label', { label: linkLabel(link), cssClass: 'canvas-link-label', location: 0.5 }]]
                    };
                    if (link.outgoingTableCount > 0) {
                        spec.overlays.push(['Arrow', { location: 1, width: 10, length: 10 }]);
                    }
                    if (link.incomingTableCount > 0) {
                        spec.overlays.push(['Arrow', { location: 0, width: 10, length: 10, direction: -1 }]);
                    }
                    var sourceUuid = link.sourceDiagramEndpointUuid || source + '-source';
                    var targetUuid = link.targetDiagramEndpointUuid || target + '-target';
                    if (canConnect && plumb.getEndpoint(sourceUuid) && plumb.getEndpoint(targetUuid)) {
                        spec.uuids = [sourceUuid, targetUuid];
                    } else {
                        spec.source = nodes[source];
                        spec.target = nodes[target];
                        spec.anchors = ['Right', 'Left'];
                        spec.endpoint = 'Blank';
                    }
                    var connection = plumb.connect(spec);
                    if (connection && ((source === state.selectedLinkSourceGuid && target === state.selectedLinkTargetGuid)
                            || (source === state.selectedLinkTargetGuid && target === state.selectedLinkSourceGuid))) {
                        connection.addClass('selected');
                    }
                });
            });
        });

        plumb.bind('click', function (connection, e) {
            if (e) {
                e.stopPropagation();
            }
            if (canSelect && connection.sourceId && connection.targetId) {
                clearSelection();
                connection.addClass('selected');
                server.onConnectionSelected({ source: connection.sourceId, target: connection.targetId });
            }
        });

        plumb.bind('beforeDrop', function (info) {
            return canConnect && info.sourceId !== info.targetId && !connected(info.sourceId, info.targetId);
        });

        plumb.bind('connection', function (info) {
            if (loading) {
                return;
            }
            info.connection.addClass('canvas-link');
            var sourceUuid = info.sourceEndpoint.getUuid();
            var targetUuid = info.targetEndpoint.getUuid();
            var event = { source: info.sourceId, target: info.targetId };
            if (sourceUuid) {
                event.sourceDiagramEndpointUuid = sourceUuid;
                event.sourceEndpointUuid = sourceUuid;
            }
            if (targetUuid) {
                event.targetDiagramEndpointUuid = targetUuid;
                event.targetEndpointUuid = targetUuid;
            }
            server.onConnection(event);
        });

        el.onclick = function (e) {
            if (canSelect && e.target === el) {
                clearSelection();
                server.onNodeSelected({});
            }
        };
        loading = false;
    }

    window.com_norsator_symmetric_console_ui_screen_ConfigCanvasDiagram = function (el) {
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
