/*
 * Marks a PopupWindow's windows as secure by swapping its private window manager for a dynamic
 * proxy. hookWindowManager reads the popup's mWindowManager field, keeps the real manager, and
 * stores a proxy backed by this handler in its place. Every call on the proxy comes to invoke,
 * which sets FLAG_SECURE on the layout params of addView calls and then forwards each call to the
 * kept manager. Only addView calls made through the field after hooking are affected.
 */
package com.zenlevex.keyboardlib.widget;

import android.os.Handler;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PopupWindowHook implements InvocationHandler {
    /**
     * The real window manager that calls are forwarded to; each hookWindowManager call overwrites
     * it, so one hook instance serves one popup.
     */
    private Object originalWindowManager;

    public PopupWindowHook() {
    }

    public static PopupWindowHook create() {
        return new PopupWindowHook();
    }

    private void addSecureFlag(WindowManager.LayoutParams layoutParams) {
        applyWindowFlags(layoutParams, WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Replaces only the bits in flagMask with the matching bits of flags and keeps the rest; with
     * flags and mask both FLAG_SECURE (0x2000) and old flags 0x8, the result is 0x2008.
     */
    private void applyWindowFlags(WindowManager.LayoutParams layoutParams, int flags,
                                  int flagMask) {

        if (layoutParams == null) {
            return;
        }

        try {
            layoutParams.flags = (flags & flagMask) | (layoutParams.flags & ~flagMask);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void hookWindowManager(PopupWindow popupWindow) {

        if (popupWindow == null) {
            return;
        }

        try {

            // Reads the private field reflectively; if the field does not exist, the
            // NoSuchFieldException is caught and the popup is left unchanged.
            Class<?> clazz = PopupWindow.class;
            Field field = clazz.getDeclaredField("mWindowManager");

            field.setAccessible(true);

            this.originalWindowManager = field.get(popupWindow);

            // A popup with no window manager is left alone, since calls would have nowhere to be
            // forwarded.
            if (this.originalWindowManager == null) {
                return;
            }

            // The proxy implements only WindowManager. Handler's class loader is the framework
            // loader, which can see that interface.
            final Object windowManager = Proxy.newProxyInstance(
                    Handler.class.getClassLoader(),
                    new Class[]{
                            WindowManager.class
                    },
                    this
            );

            field.set(popupWindow, windowManager);

        } catch(IllegalAccessException e) {
            e.printStackTrace();
        } catch(NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {

        try {
            // addView takes a view and its layout params, so the params are the second argument.
            if (method != null && method.getName() != null && method.getName().equals("addView")) {

                if (args != null && args.length == 2) {
                    addSecureFlag((WindowManager.LayoutParams)args[1]);
                }

            }
        } catch (Exception e) {
            // Failures while adding the flag are only printed, so the call is still forwarded
            // below.
            e.printStackTrace();

        }

        // Exceptions thrown by the real manager come back wrapped in InvocationTargetException.
        return method.invoke(this.originalWindowManager, args);
    }
}
