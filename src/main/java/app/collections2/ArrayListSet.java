/*
 * A list that also declares the Set interface: equals and hashCode go through an inner AbstractSet
 * view over the same elements. As a result, comparison and hashing follow set rules rather than
 * list order.
 */
package app.collections2;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class ArrayListSet<E> extends ArrayList<E> implements Set<E> {
   public ArrayListSet() {
   }

   @Override
   public boolean equals(Object o) {
      return new SetView().equals(o);
   }

   @Override
   public int hashCode() {
      // The view's hash is the sum of element hashes, so two instances holding the same elements
      // in any order hash alike.
      return new SetView().hashCode();
   }

   public ArrayListSet(Collection<? extends E> collection) {
      super(collection);
   }

   public ArrayListSet(int initialCapacity) {
      super(initialCapacity);
   }

   /**
    * Simple {@link Set} adapter
    * used for set semantics in equals and hashCode
    */
   public class SetView extends AbstractSet<E> {
      public SetView() {
      }

      @Override
      public Iterator<E> iterator() {
         return ArrayListSet.this.iterator();
      }

      @Override
      public int size() {
         return ArrayListSet.this.size();
      }
   }
}
