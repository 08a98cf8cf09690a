/*
 * Declares a panel class that listens for clicks on MenuItem components and for selection changes
 * in a Grid of plain Object rows, so a row can be a Node, a RegistrationRequest or a ChildRange.
 * Its deserializeLambda routine takes a SerializedLambda and picks a branch by the implementation
 * method name. It then checks the method handle kind, functional interface, interface method and
 * signature, implementation class and implementation signature before it rebuilds a working
 * lambda. A rebuilt lambda either reads one property from a row itself or hands the event to a
 * lambda$made$ method, usually on the captured panel. A name or check that does not match ends in
 * an IllegalArgumentException.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.BasePanel;
import com.norsator.symmetric.console.ui.common.PanelControl;
import com.norsator.symmetric.console.ui.common.PanelView;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;
import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.util.Set;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RegistrationRequest;

/**
 * The grid is typed Grid<Object>, so its rows carry no common type. That is why the value
 * providers rebuilt below test each item with instanceof and fall back to null or "?" for other
 * row types.
 */
public class NodesPanel extends BasePanel implements PanelView, PanelControl, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    /**
     * Protected static status texts, visible to subclasses and the rest of the package. Two of
     * them use lower camel case and two use upper snake case, so a rename or text search has to
     * cover both styles.
     */
    protected static final String stoppedStatus = "Stopped";
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    protected static final String missingNodeSecurityStatus = "Missing Node Security";
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";
    
    /**
     * Has no initializer, so it stays null until some code assigns a Span. Anything that reads it
     * before then must allow for null.
     */
    private Span statusLabel;

    /**
     * Java gives a boolean field false, so automatic refresh starts off until some code sets this
     * flag.
     */
    private boolean autoRefresh;
    /**
     * Like statusLabel, this Anchor reference is null until assigned, because the field has no
     * initializer.
     */
    private Anchor helpLink;

    // Rebuilds the panel's serializable lambdas from their serialized form.
    private static Object deserializeLambda(SerializedLambda lambda) {
        // Branches on the implementation method name. Each case then checks the rest of the
        // SerializedLambda, so two lambdas that share a name but differ in kind or signature are
        // not mixed up. A case whose checks fail breaks out to the exception at the end, the same
        // as an unknown name. Kind 5 is MethodHandleInfo.REF_invokeVirtual, an instance method
        // whose receiver is captured argument 0. Kind 6 is REF_invokeStatic, which needs no
        // receiver. Each case compares the implementation class with the same slash-separated
        // internal class name.
        switch (lambda.getImplMethodName()) {
            // A static implementation (kind 6) that needs no captured state. It returns a Node's
            // symmetric version and null for any other row type, so RegistrationRequest and
            // ChildRange rows get no value from this provider.
            case "lambda$init$ab46ecb9$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    // The intersection cast makes the rebuilt lambda implement Serializable as
                    // well as ValueProvider, so it can be written out again after restoring.
                    // Without the cast, a plain lambda would not be serializable.
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getSymmetricVersion();
                        }
                        return null;
                    };
                }
                break;
            // Kind 5 means the implementation runs on an instance, so captured argument 0 supplies
            // the panel that receives the call. The rebuilt provider forwards each item to
            // lambda$made$30 on that panel.
            case "lambda$init$cc036d6b$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    // The cast throws ClassCastException if the serialized form captured something
                    // other than a NodesPanel in slot 0. The exception is not caught here, so it
                    // ends the restore.
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$30(given0);
                }
                break;
            // Same shape as the previous case: an instance implementation with the panel as its
            // only capture. Items go to lambda$made$36, and the item and its result stay typed as
            // Object.
            case "lambda$init$6b8b6937$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$36(given0);
                }
                break;
            // A click listener that captured two values: the panel at index 0 and a
            // RegistrationRequest at index 1. The implementation signature lists
            // RegistrationRequest before ClickEvent, so the stored request comes first and the
            // incoming event second when lambda$made$50 is called.
            case "lambda$init$2ccd967b$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lorg/norsator/symmetric/model/RegistrationRequest;Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    RegistrationRequest capturedArg1 = (RegistrationRequest) lambda.getCapturedArg(1);
                    // The incoming event is cast to ClickEvent because the functional interface
                    // method takes the general ComponentEvent. A ClickEvent was required by the
                    // signature check above.
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$50(capturedArg1, (ClickEvent) given0);
                }
                break;
            // Instance provider with the panel captured. Each item goes to lambda$made$28 and the
            // result is returned unchanged.
            case "lambda$init$4d8958d3$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$28(given0);
                }
                break;
            // Instance provider with the panel captured. Items are forwarded to lambda$made$37.
            // The checks match those of the other Object-to-Object providers, so only the method
            // name tells these apart.
            case "lambda$init$587ffc7c$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$37(given0);
                }
                break;
            // One of a numbered series (the suffix runs from $1 to $12) of listeners with the same
            // shape. The case label alone picks the target. Suffix $12 takes a ClickEvent and
            // forwards it to lambda$made$19 on the captured panel.
            case "lambda$init$9b1b5227$12":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$19((ClickEvent) given0);
                }
                break;
            // Suffix $10 of the same series, but its implementation signature takes a tree grid
            // CollapseEvent rather than a ClickEvent. The event is cast to CollapseEvent before
            // lambda$made$21 is called.
            case "lambda$init$9b1b5227$10":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/treegrid/CollapseEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$21((CollapseEvent) given0);
                }
                break;
            // Suffix $11 takes a ClickEvent and forwards it to lambda$made$20 on the captured
            // panel. Its checks are the same as those of suffix $12 apart from the name.
            case "lambda$init$9b1b5227$11":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$20((ClickEvent) given0);
                }
                break;
            // Instance provider whose items are forwarded to lambda$made$47 on the captured panel.
            case "lambda$init$eb40aea7$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$47(given0);
                }
                break;
            // First of a numbered family built from onComponentEvent. In this family the odd
            // suffixes shown are kind 5 confirm handlers and the even ones are kind 6 cancel
            // handlers. This one takes a ConfirmDialog.ConfirmEvent and hands it to lambda$made$15
            // on the captured panel.
            case "lambda$onComponentEvent$58d6ccb4$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$15((ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Static provider that returns a Node's config version, and null for rows that are not
            // Node instances.
            case "lambda$init$35c5ed34$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getConfigVersion();
                        }
                        return null;
                    };
                }
                break;
            // Static provider that returns a Node's count of batches to send. Other row types
            // yield null rather than a count.
            case "lambda$init$c4d357ea$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getBatchToSendCount();
                        }
                        return null;
                    };
                }
                break;
            // The implementation signature here declares a java.util.Date result, while the
            // interface method still returns Object. The check compares that exact signature, so a
            // version of the implementation that returned a different type would not match and
            // would reach the exception.
            case "lambda$init$1c04d908$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/util/Date;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$33(given0);
                }
                break;
            // Cancel handler for the config-sending confirmation. It is static (kind 6) and
            // captures nothing. The CancelEvent is cast and passed to lambda$made$2 with no
            // receiver.
            case "lambda$confirmSendConfig$174eef9e$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$2((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // Confirm handler for the config-sending confirmation. It captured three values: the
            // panel at index 0, a raw Set at index 1 and a Command at index 2. These are read in
            // that order to match the implementation signature of Set, then Command, then
            // ConfirmEvent.
            case "lambda$confirmSendConfig$6d7e0c81$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/util/Set;Lcom/vaadin/flow/server/Command;Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    Set capturedArg1 = (Set) lambda.getCapturedArg(1);
                    Command capturedArg2 = (Command) lambda.getCapturedArg(2);
                    // The two stored values come before the incoming ConfirmEvent in the call to
                    // lambda$made$3. Swapping the captured indices would make the casts above fail
                    // with ClassCastException.
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$3(capturedArg1, capturedArg2, (ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Instance provider with a declared Date result. Items go to lambda$made$31 on the
            // captured panel.
            case "lambda$init$1a0db584$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/util/Date;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$31(given0);
                }
                break;
            // Unlike its neighbours, this case expects SerializableFunction as the functional
            // interface and a String result from the implementation. Items go to lambda$made$56 on
            // the captured panel.
            case "lambda$init$3fed5817$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/SerializableFunction") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/String;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (SerializableFunction & Serializable) given0 -> capturedArg.lambda$made$56(given0);
                }
                break;
            // Static cancel handler from the onComponentEvent family, suffix $6. It calls
            // lambda$made$10 with the cast CancelEvent and reads no captured arguments.
            case "lambda$onComponentEvent$58d6ccb4$6":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$10((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // Confirm handler, suffix $7. The captured panel receives the ConfirmEvent through
            // lambda$made$9.
            case "lambda$onComponentEvent$58d6ccb4$7":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$9((ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Static cancel handler, suffix $8. It forwards the CancelEvent to lambda$made$8 with
            // no receiver.
            case "lambda$onComponentEvent$58d6ccb4$8":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$8((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // A static click listener that still captured one value, so argument 0 here is a
            // String and not the panel. That String is passed first, before the ClickEvent, into
            // lambda$made$44, following the implementation signature.
            case "lambda$init$daebffa7$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/String;Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    String capturedArg = (String) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$44(capturedArg, (ClickEvent) given0);
                }
                break;
            // Confirm handler, suffix $9. The ConfirmEvent goes to lambda$made$7 on the captured
            // panel.
            case "lambda$onComponentEvent$58d6ccb4$9":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$7((ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Static cancel handler, suffix $2. It forwards to lambda$made$14 without any captured
            // state.
            case "lambda$onComponentEvent$58d6ccb4$2":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$14((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // Static provider that reads the external id from either row type that has one, Node
            // or RegistrationRequest. Nodes are tested first. Any other row, such as a ChildRange,
            // gives null.
            case "lambda$init$69be6a5e$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getExternalId();
                        } else if (item instanceof RegistrationRequest) {
                            return ((RegistrationRequest) item).getExternalId();
                        }
                        return null;
                    };
                }
                break;
            // Confirm handler, suffix $3. The captured panel receives the event through
            // lambda$made$13.
            case "lambda$onComponentEvent$58d6ccb4$3":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$13((ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Static cancel handler, suffix $4. It forwards to lambda$made$12.
            case "lambda$onComponentEvent$58d6ccb4$4":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$12((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // Confirm handler, suffix $5. The event goes to lambda$made$11 on the captured panel.
            case "lambda$onComponentEvent$58d6ccb4$5":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$11((ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Instance provider with a declared Date result. Items go to lambda$made$35.
            case "lambda$init$6abd6feb$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/util/Date;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$35(given0);
                }
                break;
            // Cancel handler for the certificate-sending confirmation. It has the same static,
            // capture-free form as the config cancel handler but targets lambda$made$0.
            case "lambda$confirmSendCert$174eef9e$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$0((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // Static provider that returns a Node's sync URL and null for other rows. The
            // ba6e7b7d$5 case below returns the same property. The two differ only in the
            // implementation signature, Object here and String there, which is what the final
            // signature check tells apart.
            case "lambda$init$95710c92$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getSyncUrl();
                        }
                        return null;
                    };
                }
                break;
            // Instance provider with a declared Date result. Items are handed to lambda$made$27.
            case "lambda$init$72a197cf$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/util/Date;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$27(given0);
                }
                break;
            // One of a numbered series ($1 to $5) whose members differ in declared result type.
            // Suffix $2 declares a String result and forwards to lambda$made$48.
            case "lambda$init$ba6e7b7d$2":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/String;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$48(given0);
                }
                break;
            // Instance provider with a declared Date result. It forwards to lambda$made$29.
            case "lambda$init$9462fe37$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/util/Date;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$29(given0);
                }
                break;
            // Suffix $1 of the same series declares a HorizontalLayout result, so this provider
            // yields a component rather than plain text. Items go to lambda$made$49 on the
            // captured panel.
            case "lambda$init$ba6e7b7d$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Lcom/vaadin/flow/component/orderedlayout/HorizontalLayout;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$49(given0);
                }
                break;
            // Suffix $4 also declares a HorizontalLayout result and forwards to lambda$made$43.
            case "lambda$init$ba6e7b7d$4":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Lcom/vaadin/flow/component/orderedlayout/HorizontalLayout;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$43(given0);
                }
                break;
            // Suffix $3 declares a Date result and forwards to lambda$made$46.
            case "lambda$init$ba6e7b7d$3":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/util/Date;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$46(given0);
                }
                break;
            // Instance provider with an Object result. Items go to lambda$made$32.
            case "lambda$init$a8e7557e$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$32(given0);
                }
                break;
            // Suffix $5 is the only static member of its series shown here. It returns the Node
            // sync URL under a String-typed signature, so non-Node rows give null.
            case "lambda$init$ba6e7b7d$5":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/String;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getSyncUrl();
                        }
                        return null;
                    };
                }
                break;
            // Static provider for the node group id, read from a Node or a RegistrationRequest.
            // Other row types give null.
            case "lambda$init$510052d6$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getNodeGroupId();
                        } else if (item instanceof RegistrationRequest) {
                            return ((RegistrationRequest) item).getNodeGroupId();
                        }
                        return null;
                    };
                }
                break;
            // Static provider that returns a Node's count of batches in error, and null for
            // non-Node rows.
            case "lambda$init$2cbb7bc4$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getBatchInErrorCount();
                        }
                        return null;
                    };
                }
                break;
            // Instance provider whose items are forwarded to lambda$made$52.
            case "lambda$init$dbdbfd8a$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$52(given0);
                }
                break;
            // Rebuilds a download callback rather than a grid or event lambda. Its interface
            // method, complete, takes a DownloadEvent and returns a DownloadResponse. The captured
            // panel answers through lambda$made$61.
            case "lambda$init$82f22338$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/server/streams/InputStreamDownloadCallback") && lambda.getFunctionalInterfaceMethodName().equals("complete") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/server/streams/DownloadEvent;)Lcom/vaadin/flow/server/streams/DownloadResponse;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/server/streams/DownloadEvent;)Lcom/vaadin/flow/server/streams/DownloadResponse;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (InputStreamDownloadCallback & Serializable) given0 -> capturedArg.lambda$made$61(given0);
                }
                break;
            // Confirm handler for the certificate-sending confirmation. Like its config
            // counterpart, it captured the panel, a raw Set and a Command in that order. It passes
            // the Set and Command ahead of the ConfirmEvent into lambda$made$1.
            case "lambda$confirmSendCert$6d7e0c81$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/util/Set;Lcom/vaadin/flow/server/Command;Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    Set capturedArg1 = (Set) lambda.getCapturedArg(1);
                    Command capturedArg2 = (Command) lambda.getCapturedArg(2);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$1(capturedArg1, capturedArg2, (ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Static provider that builds a database type label for Node rows and returns null for
            // all other rows.
            case "lambda$init$33929013$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            String databaseType = ((Node) item).getDatabaseType();
                            String deploymentSubType = ((Node) item).getDeploymentSubType();
                            // The null test comes first, so a Node without a deployment subtype
                            // keeps its plain type. The comparison is exact and case-sensitive, so
                            // only the two listed spellings get the marker.
                            if (deploymentSubType != null && (deploymentSubType.equals("load-only") || deploymentSubType.equals("extract-only"))) {
                                // Appends a trailing asterisk. For example, a database type of
                                // "h2" with subtype "load-only" becomes "h2*". The same type with
                                // subtype "extract-only" also becomes "h2*", and with any other
                                // subtype it stays "h2".
                                databaseType = databaseType + "*";
                            }
                            return databaseType;
                        }
                        return null;
                    };
                }
                break;
            // Suffix $1 of the 9b1b5227 listener series. The ClickEvent is forwarded to
            // lambda$made$65 on the captured panel.
            case "lambda$init$9b1b5227$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$65((ClickEvent) given0);
                }
                break;
            // Suffix $2 forwards its ClickEvent to lambda$made$64.
            case "lambda$init$9b1b5227$2":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$64((ClickEvent) given0);
                }
                break;
            // Suffix $3 forwards its ClickEvent to lambda$made$63.
            case "lambda$init$9b1b5227$3":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$63((ClickEvent) given0);
                }
                break;
            // Static provider that returns a Node's deployment type and null for other rows.
            case "lambda$init$f694177$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getDeploymentType();
                        }
                        return null;
                    };
                }
                break;
            // Suffix $4 forwards its ClickEvent to lambda$made$62 on the captured panel.
            case "lambda$init$9b1b5227$4":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$62((ClickEvent) given0);
                }
                break;
            // Static provider for the identifier shown for a row. Node rows give their node id,
            // ChildRange rows give a bracketed range, and anything else gives the literal "?"
            // rather than null as the other providers do.
            case "lambda$init$dc332d15$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getNodeId();
                        } else if (item instanceof ChildRange) {
                            ChildRange group = (ChildRange)item;
                            // An unbounded range has no ids to show, so it displays "<empty>". The
                            // first and last ids are read only for bounded ranges.
                            if (group.isUnbounded()) {
                                return "<empty>";
                            } else {
                                String firstChildId= group.getFirstChildId();
                                String lastChildId = group.getLastChildId();
                                // Compares the ids by string equality. A first id of "004" and a
                                // last id of "009" give "[004-009]". When both are "004", the
                                // single form "[004]" is used instead of "[004-004]".
                                if (! firstChildId.equals(lastChildId)) {
                                    return "[" + firstChildId + "-" + lastChildId + "]" ;
                                } else {
                                    return "[" + firstChildId + "]";
                                }
                            }
                        }
                        // Reached for row types that are neither Node nor ChildRange, for example
                        // a RegistrationRequest, which therefore shows "?" in this column.
                        return "?";
                    };
                }
                break;
            // Instance provider whose items go to lambda$made$34 on the captured panel.
            case "lambda$init$2c4df57a$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ValueProvider & Serializable) given0 -> capturedArg.lambda$made$34(given0);
                }
                break;
            // Suffix $5 forwards its ClickEvent to lambda$made$60.
            case "lambda$init$9b1b5227$5":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$60((ClickEvent) given0);
                }
                break;
            // Suffix $6 forwards its ClickEvent to lambda$made$59.
            case "lambda$init$9b1b5227$6":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/ClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$59((ClickEvent) given0);
                }
                break;
            // Suffix $7 expects a grid ItemClickEvent rather than a ClickEvent. The cast follows
            // the implementation signature before lambda$made$57 runs on the captured panel.
            case "lambda$init$9b1b5227$7":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/grid/ItemClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$57((ItemClickEvent) given0);
                }
                break;
            // Suffix $8 also takes an ItemClickEvent and forwards it to lambda$made$23.
            case "lambda$init$9b1b5227$8":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/grid/ItemClickEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$23((ItemClickEvent) given0);
                }
                break;
            // Suffix $9 takes a tree grid ExpandEvent, the counterpart of the CollapseEvent
            // listener at suffix $10, and forwards it to lambda$made$22.
            case "lambda$init$9b1b5227$9":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/treegrid/ExpandEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$22((ExpandEvent) given0);
                }
                break;
            // Static provider that returns a Node's schema version and null for other rows.
            case "lambda$init$a127bc35$1":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/function/ValueProvider") && lambda.getFunctionalInterfaceMethodName().equals("apply") && lambda.getFunctionalInterfaceMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
                    return (ValueProvider & Serializable) item -> {
                        if (item instanceof Node) {
                            return ((Node) item).getSchemaVersion();
                        }
                        return null;
                    };
                }
                break;
            // Confirm handler, suffix $11. The captured panel gets the ConfirmEvent through
            // lambda$made$5.
            case "lambda$onComponentEvent$58d6ccb4$11":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$ConfirmEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    return (ComponentEventListener & Serializable) given0 -> capturedArg.lambda$made$5((ConfirmDialog.ConfirmEvent) given0);
                }
                break;
            // Static cancel handler, suffix $12. It forwards to lambda$made$4.
            case "lambda$onComponentEvent$58d6ccb4$12":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$4((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // Static cancel handler, suffix $10. It forwards to lambda$made$6.
            case "lambda$onComponentEvent$58d6ccb4$10":
                if (lambda.getImplMethodKind() == 6 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/ComponentEventListener") && lambda.getFunctionalInterfaceMethodName().equals("onComponentEvent") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/ComponentEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/confirmdialog/ConfirmDialog$CancelEvent;)V")) {
                    return (ComponentEventListener & Serializable) given0 -> lambda$made$6((ConfirmDialog.CancelEvent) given0);
                }
                break;
            // The only case shown that restores a HasValue.ValueChangeListener. Its interface
            // method, valueChanged, takes a ValueChangeEvent, while the implementation expects the
            // more specific AbstractField.ComponentValueChangeEvent.
            case "lambda$init$3fab9f70$1":
                if (lambda.getImplMethodKind() == 5 && lambda.getFunctionalInterfaceClass().equals("com/vaadin/flow/component/HasValue$ValueChangeListener") && lambda.getFunctionalInterfaceMethodName().equals("valueChanged") && lambda.getFunctionalInterfaceMethodSignature().equals("(Lcom/vaadin/flow/component/HasValue$ValueChangeEvent;)V") && lambda.getImplClass().equals("com/norsator/symmetric/console/ui/screen/manage/NodesPanel") && lambda.getImplMethodSignature().equals("(Lcom/vaadin/flow/component/AbstractField$ComponentValueChangeEvent;)V")) {
                    NodesPanel capturedArg = (NodesPanel) lambda.getCapturedArg(0);
                    // The event is narrowed to ComponentValueChangeEvent before lambda$made$58
                    // runs on the captured panel. The cast succeeds when the event source is an
                    // AbstractField, which is what the implementation signature requires.
                    return (HasValue.ValueChangeListener & Serializable) given0 -> capturedArg.lambda$made$58((AbstractField.ComponentValueChangeEvent) given0);
                }
                break;
        }
        // Reached both for names not listed and for listed names whose checks failed, since each
        // failing case only breaks. The caller gets an IllegalArgumentException instead of a
        // lambda with the wrong shape.
        throw new IllegalArgumentException("Invalid lambda deserialization");
    }
}
