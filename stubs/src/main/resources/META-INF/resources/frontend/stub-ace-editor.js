/* Stand-in for an outside Vaadin add-on, not the real one: the browser side of de.f0rce.ace.AceEditor on npm ace-builds. */
import ace from 'ace-builds/src-noconflict/ace';
import 'ace-builds/src-noconflict/mode-java';
import 'ace-builds/src-noconflict/mode-sql';
import 'ace-builds/src-noconflict/mode-xml';
import 'ace-builds/src-noconflict/ext-language_tools';

const PROPERTIES = ['value', 'mode', 'readonly', 'highlightActiveLine', 'autoComplete', 'words', 'markers'];

class StubAceEditor extends HTMLElement {
  constructor() {
    super();
    this._state = { value: '', mode: 'text', readonly: false, highlightActiveLine: true, autoComplete: false, words: [], markers: [] };
    this._markerIds = [];
  }

  connectedCallback() {
    // Properties set before the element was upgraded shadow the accessors; hand them over.
    PROPERTIES.forEach((name) => {
      if (Object.prototype.hasOwnProperty.call(this, name)) {
        const value = this[name];
        delete this[name];
        this[name] = value;
      }
    });
    if (this.editor) {
      return;
    }
    this.style.display = 'block';
    const div = document.createElement('div');
    div.style.width = '100%';
    div.style.height = '100%';
    this.appendChild(div);
    const editor = ace.edit(div, { useWorker: false, fontSize: '14px', showPrintMargin: false });
    this.editor = editor;
    editor.completers = [{
      getCompletions: (ed, session, pos, prefix, callback) =>
        callback(null, (this._state.words || []).map((word) => ({ caption: word, value: word, meta: 'static' })))
    }];
    this._apply();
    editor.session.on('change', () => {
      if (this._applying) {
        return;
      }
      this._state.value = editor.getValue();
      clearTimeout(this._changeTimer);
      this._changeTimer = setTimeout(() => this._send('ace-changed'), 300);
    });
    editor.selection.on('changeSelection', () => this._selectionChanged());
    editor.selection.on('changeCursor', () => this._selectionChanged());
    editor.on('blur', () => {
      this._flush();
      this.dispatchEvent(new Event('blur'));
    });
    editor.on('focus', () => this.dispatchEvent(new Event('focus')));
    new ResizeObserver(() => editor.resize()).observe(this);
  }

  _selectionChanged() {
    if (this._applying) {
      return;
    }
    clearTimeout(this._selectionTimer);
    this._selectionTimer = setTimeout(() => this._send('ace-selection'), 200);
  }

  _flush() {
    if (this._changeTimer) {
      clearTimeout(this._changeTimer);
      this._changeTimer = null;
      this._send('ace-changed');
    }
  }

  _send(type) {
    if (type === 'ace-changed') {
      this._changeTimer = null;
    }
    this.dispatchEvent(new CustomEvent(type, { detail: this._selection() }));
  }

  _selection() {
    const doc = this.editor.session.getDocument();
    const range = this.editor.getSelectionRange();
    const cursor = this.editor.getCursorPosition();
    const anchor = range.start.row === cursor.row && range.start.column === cursor.column ? range.end : range.start;
    return {
      startRow: anchor.row, startColumn: anchor.column, endRow: cursor.row, endColumn: cursor.column,
      startIndex: doc.positionToIndex(anchor), endIndex: doc.positionToIndex(cursor)
    };
  }

  _apply() {
    const editor = this.editor;
    if (!editor) {
      return;
    }
    const state = this._state;
    this._applying = true;
    try {
      if (editor.getValue() !== state.value) {
        const cursor = editor.getCursorPosition();
        editor.session.setValue(state.value || '');
        editor.moveCursorToPosition(cursor);
        editor.clearSelection();
      }
      editor.session.setMode('ace/mode/' + (state.mode || 'text'));
      editor.setReadOnly(!!state.readonly);
      editor.setHighlightActiveLine(state.highlightActiveLine !== false);
      editor.setOptions({ enableBasicAutocompletion: !!state.autoComplete, enableLiveAutocompletion: !!state.autoComplete });
      this._markerIds.forEach((id) => editor.session.removeMarker(id));
      this._markerIds = (state.markers || []).map((marker) => {
        const [startRow, startColumn, endRow, endColumn, color] = marker.split(',');
        const range = new ace.Range(+startRow, +startColumn, +endRow, +endColumn);
        return editor.session.addMarker(range, 'stub-ace-marker-' + color, 'text');
      });
    } finally {
      this._applying = false;
    }
  }

  focus() {
    if (this.editor) {
      this.editor.focus();
    }
  }

  sync() {
    if (this.editor) {
      clearTimeout(this._changeTimer);
      this._changeTimer = null;
      this._state.value = this.editor.getValue();
    }
    this.dispatchEvent(new CustomEvent('ace-sync', { detail: this.editor ? this._selection() : {} }));
  }

  setCursor(row, column) {
    if (this.editor) {
      this._applying = true;
      try {
        this.editor.clearSelection();
        this.editor.moveCursorTo(row, column);
      } finally {
        this._applying = false;
      }
    }
  }
}

PROPERTIES.forEach((name) => {
  Object.defineProperty(StubAceEditor.prototype, name, {
    get() {
      return this._state[name];
    },
    set(value) {
      this._state[name] = value;
      this._apply();
    }
  });
});

if (!customElements.get('stub-ace-editor')) {
  const style = document.createElement('style');
  style.textContent = '.stub-ace-marker-red { position: absolute; background: rgba(255, 0, 0, 0.3); }';
  document.head.appendChild(style);
  customElements.define('stub-ace-editor', StubAceEditor);
}
