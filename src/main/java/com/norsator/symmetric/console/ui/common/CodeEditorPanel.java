/*
 * Hosts an Ace code editor under an optional header label and checks its text as Java, BeanShell
 * or SQL, depending on the selected mode. The constructor builds the header and the editor, and it
 * tracks the start of the selection as the cursor position. setMethod renders a reflective Method
 * as an HTML signature in the header, with the return type, the parameter types and the method
 * name linked to javadoc pages. validate clears old markers and then either compiles the text
 * through the subclass's compile(), parses it as BeanShell, or parses it as SQL, and it reports
 * the outcome as a notification. For Java, showErrors maps compile diagnostics back onto editor
 * rows using the subclass's countHeaderLines().
 */
package com.norsator.symmetric.console.ui.common;

import bsh.Parser;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMarkerColor;
import de.f0rce.ace.enums.AceMode;
import de.f0rce.ace.events.AceSelectionChanged;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.Consumer;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.util.SimpleClassCompilerException;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;

@SuppressWarnings("serial")
abstract public class CodeEditorPanel extends VerticalLayout {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    private static final String JAVASE_6_DOCS_API = "<a href='http://docs.oracle.com/javase/6/docs/api/";

    private static final String SYMMETRICDS_SF_NET_DOC = "<a href='http://docs.example/doc/";

    private static final String PRE_PRETTYPRINT = "<pre class='prettyprint' style='white-space: pre-wrap;'>";

    private static final String PRE_ENDTAG = "</pre>";

    protected Method method;
    
    protected EditorMode mode = EditorMode.JAVA;
    
    protected AceEditor editor;
    
    protected Label header;
    
    protected Class<?>[] interfaceClasses; 
    
    protected StandardReflectionParameterNameDiscoverer discoverer = new StandardReflectionParameterNameDiscoverer();
    
    /**
     * Start index of the latest selection, kept current by the listener registered in the
     * constructor; it is 0 until the selection first changes.
     */
    protected int cursorPosition = 0;
    
    /**
     * Handed to every CommonUiUtils.notify call made by validate and showErrors.
     */
    protected Consumer<Boolean> shortcutToggler;

    public CodeEditorPanel() {
        setSizeFull();
        editor = ButtonFactory.createAceEditor();
        editor.setMode(AceMode.java);
        // The intersection cast makes the lambda serializable along with the component, so the
        // listener survives session serialization.
        editor.addSelectionChangeListener((ComponentEventListener<AceSelectionChanged> & Serializable) (e -> {
            cursorPosition = e.getSelection().getStartIndex();
        }));
        editor.setSizeFull();
        this.header = new Label();
        add(header);
        addAndExpand(editor);
    }
    
    public void focus() {
        this.editor.focus();
    }

    /**
     * Sets the field directly, so unlike setMethod it does not put a declaration into the header.
     */
    public CodeEditorPanel(Method method) {
        this();
        this.method = method;
    }

    public void setValue(String value) {
        this.editor.setValue(value);
    }

    public String getValue() {
        return editor.getValue();
    }

    public void setInterfaceClasses(Class<?>... interfaceClasses) {
        this.interfaceClasses = interfaceClasses;
    }

    public Class<?>[] getInterfaceClasses() {
        return interfaceClasses;
    }

    /**
     * A null method clears and hides the header. Assign interfaceClasses before calling this,
     * because appendMethodJavadoc reads them while building the method link.
     */
    public void setMethod(Method method) {
        this.method = method;
        if (method == null) {
            header.setText("");
            header.setVisible(false);
        } else {
            header.setText(PRE_PRETTYPRINT + getMethodDeclaration() + PRE_ENDTAG);
                header.setVisible(true);
        }
    }

    public Method getMethod() {
        return method;
    }
    
    public void setMode(EditorMode mode) {
        this.mode = mode;
    }
    
    public EditorMode getMode() {
        return mode;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }
    
    public AceEditor getEditor() {
        return editor;
    }

    /**
     * Appends an anchor whose path is the class name with dots turned into slashes, so
     * java.util.List ends in java/util/List.html, and whose text is the simple name. A type with
     * no package, such as a primitive, is written as its bare name with no link.
     */
    private void appendJavadocLink(Class<?> type, StringBuilder link) {
        if (type.getPackage() == null) {
            link.append(type.getName());
        } else {
            // Types in a package whose name contains "norsator" link to the project javadoc for
            // major.minor, e.g. parsed numbers 3 and 14 give "3.14".
            if (type.getPackage().toString().contains("norsator")) {
                int[] versionNumbers = Version.parseVersion(Version.version());
                String version = versionNumbers[0] + "." + versionNumbers[1];
                link.append(SYMMETRICDS_SF_NET_DOC).append(version).append("/javadoc/");
            } else {
                link.append(JAVASE_6_DOCS_API);
            }
            link.append(type.getName().replaceAll("\\.", "/"));
            link.append(".html' target='_blank'>");
            link.append(type.getSimpleName());
            link.append("</a>");
        }
    }

    /**
     * Builds the link on the method name itself. The page comes from the last interface in
     * interfaceClasses that has a public method with the same name and parameter types, and
     * otherwise from the declaring class. For nested classes, '$' is turned into '.', and the
     * anchor lists fully qualified parameter type names, for example foo(java.lang.String,int).
     */
    private void appendMethodJavadoc(StringBuilder link) {
        int[] versionNumbers = Version.parseVersion(Version.version());
        String version = versionNumbers[0] + "." + versionNumbers[1];
        link.append(SYMMETRICDS_SF_NET_DOC).append(version).append("/javadoc/");
        Class<?> type = null;
        if (interfaceClasses != null) {
            for (Class<?> interfaceClass : interfaceClasses) {
                try {
                    // When there is no match, getMethod throws rather than returning null, so the
                    // caught NoSuchMethodException just moves on to the next interface.
                    if (interfaceClass.getMethod(method.getName(), method.getParameterTypes())  != null) {
                        type = interfaceClass;
                    }
                } catch (SecurityException e) {
                } catch (NoSuchMethodException e) {
                }
            }
        }
        if (type == null) {
            type = method.getDeclaringClass();
        }
        link.append(type.getName().replaceAll("\\.", "/").replaceAll("\\$", "."));
        link.append(".html#");
        link.append(method.getName()).append("(");
        Class<?>[] parameterTypes = method.getParameterTypes();
        final int count = parameterTypes.length;
        int index = 0;
        for (Class<?> parameterType : parameterTypes) {
            link.append(parameterType.getName());
            index++;
            if (index < count) {
                link.append(",");
            }
        }
        link.append(")' target='_blank'>");
        link.append(method.getName());
        link.append("</a>");
    }
    
    /**
     * Only a public or protected modifier is written, and package-private methods get none. For a
     * public method returning String with one int parameter named count, the result is 'public ' +
     * String link + ' ' + method link + '(int count)'.
     */
    private String getMethodDeclaration() {
        StringBuilder declaration = new StringBuilder();
        if (Modifier.isPublic(method.getModifiers())) {
            declaration.append("public ");
        } else if (Modifier.isProtected(method.getModifiers())) {
            declaration.append("protected ");
        }
        if (method.getReturnType().equals(void.class)) {
            declaration.append("void ");
        } else if (method.getReturnType().isPrimitive()) {
            declaration.append(method.getReturnType().toString()).append(" ");
        } else {
            appendJavadocLink(method.getReturnType(), declaration);
            declaration.append(" ");
        }
        appendMethodJavadoc(declaration);
        declaration.append("(");
        // If the discoverer returns null or fewer names than there are parameters, the remaining
        // types are written without names.
        String[] paramNames = discoverer.getParameterNames(method);
        Class<?>[] parameterTypes = method.getParameterTypes();
        final int count = parameterTypes.length;
        int index = 0;
        for (Class<?> parameterType : parameterTypes) {
                appendJavadocLink(parameterType, declaration);
                if (paramNames != null && paramNames.length > index) {
                    declaration.append(" ");
                    declaration.append(paramNames[index]);
                }
            index++;
            if (index < count) {
                declaration.append(", ");
            }
        }
        declaration.append(")");
        return declaration.toString();
    }
    
    /**
     * Subclasses compile the editor text here; throwing SimpleClassCompilerException makes
     * validate mark the diagnostics in the editor.
     */
    protected abstract void compile() throws Exception;
    
    /**
     * Used by showErrors to shift diagnostic line numbers from the compiled source onto editor
     * rows.
     */
    protected abstract int countHeaderLines();
    
    /**
     * Blank text is not checked and produces no notification, although markers from an earlier run
     * are still removed.
     */
    public void validate() {
        clearErrors();
        if (StringUtils.isNotBlank(editor.getValue())) {
            if (mode == EditorMode.JAVA) {
                try {
                    compile();
                    CommonUiUtils.notify("", "Valid Java code.", shortcutToggler);
                } catch (SimpleClassCompilerException e) {
                    showErrors(e);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null) {
                        CommonUiUtils.notify("", message, shortcutToggler);
                    } else {
                        CommonUiUtils.notify("", "Invalid Java code.", shortcutToggler);
                    }
                }
            } else if (mode == EditorMode.BSH) {
                try {
                    // Wrapping the script in a method body lets a bare sequence of statements
                    // parse as a single declaration.
                    Parser parser = new Parser(new StringReader("test() { " + getValue() + "}"));
                    // Line() returns true once the end of input is reached
                    while (!parser.Line()) ;
                    CommonUiUtils.notify("", "Valid Bean Shell script.", shortcutToggler);
                } catch (Exception e) {
                    CommonUiUtils.notify("", e.getMessage(), shortcutToggler);
                }
            } else {
                try {
                    CCJSqlParserUtil.parse(getValue());
                    CommonUiUtils.notify("", "Valid SQL script.", shortcutToggler);
                } catch (JSQLParserException e) {
                    String message = e.getCause().getMessage();
                    if (message != null) {
                        CommonUiUtils.notify("", message, shortcutToggler);
                    } else {
                        CommonUiUtils.notify("", "Invalid SQL script.", shortcutToggler);
                    }
                }
            }
        }
    }
    
    public void clearErrors() {
        editor.removeAllMarkers();
    }
    
    /**
     * Replaces all markers with one red marker per ERROR diagnostic, ignoring warnings, and
     * reports every error in a single notification. Active-line highlighting is switched off while
     * diagnostics are present.
     */
    public void showErrors(SimpleClassCompilerException e) {
        editor.removeAllMarkers();
        List<Diagnostic<? extends JavaFileObject>> errors = e.getDiagnostics();
        editor.setHighlightActiveLine(errors == null);
        if (errors != null) {
            String errorString = "";
            for (Diagnostic<? extends JavaFileObject> error : errors) {
                if (error.getKind() == Diagnostic.Kind.ERROR) {
                    // map the compiled source line back to the editor line
                    int lineNumber = (int) error.getLineNumber() - countHeaderLines() - 2;
                    if (lineNumber <= 0) {
                        lineNumber = 0;
                    }                        
                    String value = getValue();
                    // The column becomes 0-based, and the end adds the span between the
                    // diagnostic's source offsets; column 8 with offsets 120 to 126 gives columns
                    // 7 to 13.
                    int columnStart = (int) error.getColumnNumber() - 1;
                    int columnEnd = columnStart + ((int) error.getEndPosition() - (int) error.getStartPosition());
                    if (value == null) {
                        columnStart = 0;
                    } else {
                        String[] lines = value.split("\n");
                        if (lines.length > lineNumber) {
                            if (lines[lineNumber].length() < columnStart) {
                                columnStart = 0;
                            }
                            // When the span runs past the line or is empty, the marker is
                            // stretched to the next space after the start. If no space follows, or
                            // the space is right at the start, the marker runs to one before the
                            // line length.
                            if (lines[lineNumber].length() < columnEnd || columnStart == columnEnd) {
                                int offset = lines[lineNumber].substring(columnStart).indexOf(" ");
                                if (offset > 0) {
                                    columnEnd = columnStart + offset;
                                } else {
                                    columnEnd = lines[lineNumber].length() - 1;
                                }
                            }
                        } else {
                            // A row beyond the editor text gets a zero-width marker at column 0.
                            columnStart = 0;
                            columnEnd = 0;
                        }
                    }
                    String message = error.getMessage(null);
                    // The compiler message begins with this prefix. The prefix is removed along
                    // with everything through the next two colons, leaving only the message text.
                    String PREFIX = "string:///SimpleClassCompiler";
                    if (message != null && message.startsWith(PREFIX)) {
                        message = message.substring(PREFIX.length());
                        message = message.substring(message.indexOf(":") + 1);
                        message = message.substring(message.indexOf(":") + 1).trim();
                    }
                    errorString += "Compile error detected at line " + lineNumber + ", column "
                            + columnStart + ", column end " + columnEnd + ", message: " + message + "\n";
                    // The marker uses the same 0-based row and columns that appear in the reported
                    // text.
                    editor.addMarkerAtSelection(lineNumber, columnStart, lineNumber, columnEnd, AceMarkerColor.red);
                }
            }
            CommonUiUtils.notify("", errorString, shortcutToggler);
        } else if (e.getMessage() != null) {
            CommonUiUtils.notify("", e.getMessage(), shortcutToggler);
        }
    }


    /**
     * JAVA is the mode of every new panel; validate handles SQL in its final branch.
     */
    public enum EditorMode {
        BSH, JAVA, SQL
    }

}
