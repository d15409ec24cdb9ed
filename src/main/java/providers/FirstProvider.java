/*
 * Factory for the Service from ServiceModule.provideFirst, reached through one shared
 * FirstProvider. get calls provideService on every request and does not cache the result. The
 * result is passed through Checks.checkNotNull with a message for a null return. The holder class
 * creates the shared instance when create first touches it.
 */
package providers;

import inject.Checks;
import inject.InstanceFactory;

public final class FirstProvider implements InstanceFactory<Service> {

      @Override
      public Service get() {
            return provideService();
      }

    public static FirstProvider create() {
        return FirstHolder.getInstance();
    }

    public static  Service provideService() {
        return Checks.checkNotNull(ServiceModule.provideFirst(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static final class FirstHolder {

        public static final FirstProvider INSTANCE = new FirstProvider();

        public static FirstProvider getInstance() {
            return INSTANCE;
        }
    }
}
