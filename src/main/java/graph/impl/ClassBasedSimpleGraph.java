package graph.impl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.jgrapht.graph.Pseudograph;

/**
 * A simple graph which creates vertices by id and adds any missing vertices when edges are added.
 */
public class ClassBasedSimpleGraph<V extends graph.ValueHolder, E extends EdgeIdSetter>
    extends Pseudograph<V, E> implements Graph<V, E> {
  public static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ClassBasedSimpleGraph.class);

  public final Map<Integer, V> vertexMap = new HashMap<>();

  public Constructor<? extends V> vertexConstructor;

  public ClassBasedSimpleGraph(Class<? extends V> vertexClass, Class<? extends E> edgeClass) {
    this(vertexClass, new org.jgrapht.graph.ClassBasedEdgeFactory<>(edgeClass));
  }

  public ClassBasedSimpleGraph(Class<? extends V> vertexClass, org.jgrapht.EdgeFactory<V, E> edgeFactory) {
    super(edgeFactory);
    // If the vertex class has no public (Integer) constructor, the failure is only logged; the
    // field stays null and addVertex then always returns false.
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
    // Adding an existing id throws IllegalStateException, while a construction failure returns
    // false.
    if (vertexMap.containsKey(vertexId)) {
      throw new IllegalStateException("This vertex has already been added!");
    }
    try {
      // Any exception, including NullPointerException from a missing constructor, is caught below
      // and gives false.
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
    // Missing endpoints are created so the edge is added between vertices that exist. When source
    // equals target, only one vertex is created.
    if (!containsVertex(getVertex(source))) {
      addVertex(source);
    }
    if (!containsVertex(getVertex(target))) {
      addVertex(target);
    }
    EdgeIdSetter e = (EdgeIdSetter) addEdge(getVertex(source), getVertex(target));
    // The edge factory must produce EdgeIdSetter instances whose id is unset, or this throws.
    e.setId(id);
    return (E) e; // Warning, the edge factory must create E
  }
}
