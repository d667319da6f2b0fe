/*
 * A singleton one-argument function that builds a CameraHandler from a Context. invoke casts its
 * untyped argument to Context, so any other type throws ClassCastException, and create rejects
 * null.
 */
package com.fenvolia.taskerm.action.app;

import android.content.Context;

import com.fenvolia.taskerm.handlers.CameraHandler;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CameraHandlerFactory extends Lambda implements Function1 {
    public static final CameraHandlerFactory INSTANCE = new CameraHandlerFactory();

    @Override
    public Object invoke(Object context) {
        return create((Context) context);
    }

    CameraHandlerFactory() {
        // Arity 1 matches the single parameter of Function1.
        super(1);
    }

    public final CameraHandler create(Context it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return new CameraHandler(it);
    }
}
