package app.collections2;

/**
 * This class makes type casts easier when you are working with generics
 */
public class TypeCasts<T> {
   /**
    * Unchecked cast; a wrong type only fails later, where the result is used as T.
    */
   public static <T> T cast(Object o, TypeCasts<T> type) {
      return (T) o;
   }
}
