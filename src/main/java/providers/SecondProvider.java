/*
 * Factory for the Service from ServiceModule.provideSecond, reached through one shared
 * SecondProvider. get calls provideService on every request and does not cache the result. The
 * result is passed through Checks.checkNotNull with a message for a null return. The holder class
 * creates the shared instance when create first touches it.
 */
package providers;

import inject.Checks;
import inject.InstanceFactory;

public final class SecondProvider implements InstanceFactory<Service> {
      @Override
      public Service get() {
            return provideService();
      }

    public static SecondProvider create() {
        return SecondHolder.getInstance();
    }

    public static  Service provideService() {
        return Checks.checkNotNull(ServiceModule.provideSecond(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static final class SecondHolder {

        public static final SecondProvider INSTANCE = new SecondProvider();

        public static SecondProvider getInstance() {
            return INSTANCE;
        }
    }
}
