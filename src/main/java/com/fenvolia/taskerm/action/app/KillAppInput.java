/*
 * Holds the kill-app settings: the chosen app and a nullable root flag. getUseRoot treats null as
 * false, while get_useRoot exposes the raw value. Both no-argument paths set the two fields to
 * null through the mask constructor.
 */
package com.fenvolia.taskerm.action.app;

import com.fenvolia.taskerm.util.AppBasic;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class KillAppInput {
    private AppBasic appPackage;
    private Boolean useRootValue;

    public final AppBasic getAppPackage() {
        return this.appPackage;
    }

    public final void setAppPackage(AppBasic appPackage) {
        this.appPackage = appPackage;
    }

    public final Boolean get_useRoot() {
        return this.useRootValue;
    }

    public final void set_useRoot(Boolean useRoot) {
        this.useRootValue = useRoot;
    }

    public final boolean getUseRoot() {
        Boolean useRoot = this.useRootValue;
        if (useRoot != null) {
            return useRoot.booleanValue();
        }
        return false;
    }

    public KillAppInput(AppBasic appPackage, Boolean useRoot) {
        this.appPackage = appPackage;
        this.useRootValue = useRoot;
    }

    public KillAppInput() {
        this(null, null, 3, null);
    }

    public KillAppInput(AppBasic appPackage, Boolean useRoot, int mask, DefaultConstructorMarker marker) {
        // Bit 1 drops appPackage and bit 2 drops useRoot. Mask 3, used by the no-argument
        // constructor and by KillAppAction.createInput, drops both.
        this((mask & 1) != 0 ? (AppBasic) null : appPackage, (mask & 2) != 0 ? (Boolean) null : useRoot);
    }
}
