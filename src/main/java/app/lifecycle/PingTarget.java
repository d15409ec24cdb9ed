package app.lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class PingTarget {
    /**
     * Creates an instance bound to the given owner and its view model store.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> PingTarget create(T lifecycleOwner) {
        return new PingTargetImpl(lifecycleOwner, lifecycleOwner.getViewModelStore());
    }

    @Deprecated
    public abstract void dump(String prefix, FileDescriptor d, PrintWriter pw, String[] args);


    /**
     * Called when the watched operation exceeds its time limit.
     */
    public abstract void onTimeout();
}
