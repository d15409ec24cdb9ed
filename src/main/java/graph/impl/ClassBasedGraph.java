package graph.impl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A graph which creates vertices by id and adds any missing vertices when edges are added.
 */
public class ClassBasedGraph<V extends graph.ValueHolder, E extends EdgeIdSetter>
    extends org.jgrapht.graph.DirectedPseudograph<V, E> implements Graph<V, E> {
  public static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ClassBasedGraph.class);

  /**
   * Maps vertex ids to the instances built here; addVertex relies on it to reject duplicate ids.
   */
  public final Map<Integer, V> vertexMap = new HashMap<>();

  public Constructor<? extends V> vertexConstructor;

  public ClassBasedGraph(Class<? extends V> vertexClass, Class<? extends E> edgeClass) {
    this(vertexClass, new org.jgrapht.graph.ClassBasedEdgeFactory<>(edgeClass));
  }

  public ClassBasedGraph(Class<? extends V> vertexClass, org.jgrapht.EdgeFactory<V, E> edgeFactory) {
    super(edgeFactory);
    // If the vertex class has no public (Integer) constructor, the failure is only logged and the
    // field stays null, so every later addVertex returns false.
    Constructor<? extends V> tcons = null;
    try {
      tcons = vertexClass.getConstructor(Integer.class);
    } catch (NoSuchMethodException e1) {
      logger.error("The vertex must have a V(Integer) constructor.", e1);
    } catch (SecurityException e1) {
      logger.error(e1.toString());
    }
    this.vertexConstructor = tcons;
  }

  /**
   * Adds the given vertex, returns {@code false} if the vertex cannot be added.
   */
  public boolean addVertex(int vertexId) {
    // A duplicate id throws instead of returning false, so callers must check getVertex first, as
    // addEdge does.
    if (vertexMap.containsKey(vertexId)) {
      throw new IllegalStateException("This vertex has already been added!");
    }
    try {
      // The id is put in the map only after construction succeeds; if the later a(vertex) call
      // returns false, the id stays in the map anyway.
      V vertex = vertexConstructor.newInstance(vertexId);
      vertexMap.put(vertexId, vertex);
      return addVertex(vertex);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the vertex with that label.
   */
  @Override
  public V getVertex(int vertexLabel) {
    return vertexMap.get(vertexLabel);
  }

  /**
   * Adds an edge from the {@code source} to the {@code target}, and all missing vertices.
   */
  @Override
  public E addEdge(int source, int target, int id) {
    // Creates missing endpoints first, so the edge call below gets existing vertices. A source
    // equal to target is added only once.
    if (!containsVertex(getVertex(source))) {
      addVertex(source);
    }
    if (!containsVertex(getVertex(target))) {
      addVertex(target);
    }
    EdgeIdSetter e = (EdgeIdSetter) addEdge(getVertex(source), getVertex(target));
    // The factory's edge must implement EdgeIdSetter, or the cast above throws ClassCastException.
    e.setId(id);
    return (E) e; // Warning, the edge factory must create E
  }
}
