/*
 * Offers method-name completions in an Ace editor for expressions that start with a known
 * variable, resolving each link of a dotted chain by reflection. When a value-change event reaches
 * onComponentEvent and the character before the caret is a period, the chain before it is walked:
 * the first name is looked up in variableMap, each later name in methodMap (rebuilt from the
 * previous link's return type), and the last link's type supplies the suggestions. Separately,
 * pressing the period key starts a sync, then a period insertion, a second sync and a caret
 * restore, coordinated through the addPeriod, setCursorPosition and cursor fields.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.events.AceForceSyncEvent;
import de.f0rce.ace.events.AceSelectionChanged;
import de.f0rce.ace.events.AceValueChanged;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides method-name auto-completion for known variables in an AceEditor.
 */
public class AceCompletionProvider implements ComponentEventListener<AceValueChanged> {

    private static final long serialVersionUID = 1L;

    private AceEditor editor;
    /**
     * Keys are variable names as typed in the editor; values are the types whose public methods
     * are offered after "name.".
     */
    private Map<String, Class<?>> variableMap;
    /**
     * Keys are method names with empty parentheses, e.g. "getNode()", mapped to the return types
     * of the class last passed to updateMethodMap; the whole map is replaced on each call.
     */
    private Map<String, Class<?>> methodMap;
    /**
     * Absolute character index of the caret, refreshed on every value change and used to put the
     * caret back after the period is inserted.
     */
    private int cursor;
    /**
     * Set by the period shortcut and consumed by the sync-completed listener, so the period is
     * inserted only after the editor value has been synced.
     */
    private boolean addPeriod;
    /**
     * Armed after the period is inserted; the next selection change uses it once to restore the
     * caret.
     */
    private boolean setCursorPosition;

    /**
     * Constructor.
     * 
     * @param editor The AceEditor to which this completion provider applies.
     * @param variableMap A map of variable names and their corresponding return types.
     */
    public AceCompletionProvider(AceEditor editor, Map<String, Class<?>> variableMap) {
        this.editor = editor;
        this.editor.setAutoComplete(true);

        // Trim off e.g. "context context" to make the variable name "context" so we can just use one name in the editor
        this.variableMap = new HashMap<>();
        for (String variable : variableMap.keySet()) {
            // Each key must contain a space; otherwise indexOf returns -1 and substring throws.
            // Only the text before the first space is kept.
            this.variableMap.put(variable.substring(0, variable.indexOf(" ")), variableMap.get(variable));
        }

        methodMap = new HashMap<>();

        // Runs after the sync requested by the period shortcut; it inserts the period, syncs again
        // and arms setCursorPosition so the next selection change can correct the caret.
        editor.addSyncCompletedListener((ComponentEventListener<AceForceSyncEvent> & Serializable) event -> {
            if (addPeriod) {
                editor.addTextAtCurrentPosition(".");
                addPeriod = false;
                editor.sync();
                setCursorPosition = true;
            }
        });

        editor.addValueChangeListener((ComponentEventListener<AceValueChanged> & Serializable) valueEvent -> {
            cursor = getCursorPosition();
        });

        editor.addSelectionChangeListener((ComponentEventListener<AceSelectionChanged> & Serializable) event -> {
            // If the caret ended somewhere other than the recorded index, it is moved back; the
            // flag is cleared on any selection change, so the correction happens at most once per
            // period.
            if (setCursorPosition && event.getSelection().getEndIndex() != cursor) {
                editor.setCursorPosition(cursor);
            }
            setCursorPosition = false;
        });

        // The shortcut only requests a sync; the period character itself is added by the
        // sync-completed listener above.
        Shortcuts.addShortcutListener(editor, (Command & Serializable) () -> {
                    addPeriod = true;
                    editor.sync();
                }, Key.PERIOD);
    }

    @Override
    public void onComponentEvent(AceValueChanged event) {
        List<String> suggestions = new ArrayList<>();
        String text = editor.getValue();
        int cursor = getCursorPosition();

        // cursor > 1 also excludes the -1 returned when the caret cannot be located. Example:
        // "context." with the caret at 8 has '.' at index 7, so the previous word is "context".
        if (cursor > 1 && text.charAt(cursor - 1) == '.') {
            String previousWord = getPreviousWord(text, cursor);
            // Example: "context.getNode()." gives ["context", "getNode()"]; "context" resolves in
            // variableMap, methodMap is rebuilt from its type, and "getNode()" resolves there, so
            // its return type's methods become the suggestions.
            String[] words = previousWord.split("\\.");
            for (int i = 0; i < words.length; i++) {
                String word = removeParametersIfMethodName(words[i]);
                Map<String, Class<?>> classMap = methodMap;
                if (i == 0) {
                    classMap = variableMap;
                }
                if (!classMap.keySet().contains(word)) {
                    // An unknown link stops the walk and leaves the suggestion list empty.
                    break;
                }

                Class<?> returnType = classMap.get(word);
                if (i < words.length - 1) {
                    updateMethodMap(returnType);
                } else {
                    suggestions = getSuggestions(returnType);
                }
            }
        }
        suggestions.sort(null);
        editor.addStaticWordCompleter(suggestions);
    }

    /**
     * Converts the editor's row and column to an absolute index by walking the text, counting '\n'
     * as a row break. Example: "ab\ncd" with the caret at row 1, column 1 gives 4.
     */
    private int getCursorPosition() {
        String value = editor.getValue();
        int cursorRow = editor.getCursorPosition().getRow();
        int cursorColumn = editor.getCursorPosition().getColumn();

        int row = 0;
        int column = 0;
        int index = 0;
        for (char c : value.toCharArray()) {
            if (row == cursorRow && column == cursorColumn) {
                return index;
            }

            if (c == '\n') {
                row++;
                column = 0;
            } else {
                column++;
            }

            index++;
        }

        // A caret at the very end of the text matches only after the loop; any position past the
        // text yields -1.
        if (row == cursorRow && column == cursorColumn) {
            return index;
        }

        return -1;
    }

    /**
     * Scans left from the period while the preceding character is a letter, digit, '$', '_',
     * parenthesis or dot, and returns the span without the period. A space or comma ends the word.
     */
    private String getPreviousWord(String text, int cursor) {
        int i = cursor - 1;
        while (i >= 0 && i != 0 && text.substring(i - 1, i).matches("[a-zA-Z0-9$_().]")) {
            i--;
        }

        return text.substring(i, cursor - 1);
    }

    /**
     * Empties the first pair of parentheses so calls match methodMap keys: "find(a)" has '(' at 4
     * and ')' at 6, giving "find()".
     */
    private String removeParametersIfMethodName(String methodName) {
        if (methodName.contains("(") && methodName.endsWith(")")) {
            int openingParen = methodName.indexOf("(");
            int closingParen = methodName.indexOf(")");
            if (openingParen < closingParen) {
                return methodName.substring(0, openingParen + 1) + methodName.substring(closingParen);
            }
        }

        return methodName;
    }

    /**
     * Class.forName fails for primitive return types such as int or void, so those methods are
     * left out. Overloads share one key, and the last one stored wins.
     */
    private void updateMethodMap(Class<?> returnType) {
        Method[] methods = returnType.getMethods();
        methodMap.clear();
        for (Method method : methods) {
            String methodName = method.getName();
            String methodReturnType = method.getReturnType().getName();
            try {
                methodMap.put(methodName + "()", Class.forName(methodReturnType));
            } catch (ClassNotFoundException ex) {
                // Do nothing for this method, since we can't do further checks on it anyway.
            }
        }
    }

    /**
     * Inherited public methods are included, and an overloaded name appears once per overload.
     */
    private List<String> getSuggestions(Class<?> returnType) {
        List<String> suggestions = new ArrayList<>();
        Method[] methods = returnType.getMethods();
        for (Method method : methods) {
            suggestions.add(method.getName() + "()");
        }
        return suggestions;
    }

}
