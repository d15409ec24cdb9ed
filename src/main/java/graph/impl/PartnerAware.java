package graph.impl;

/**
 * Something that can be linked to a partner of type E.
 */
public interface PartnerAware<E extends PartnerAware> {

  /**
   * Registers the partner of this.
   */
  void setPartner(E partner);
}
