// Stand-in for the host platform, not module code: something that has a bundle.
package gw.pl.persistence.core;

/**
 * Anything that can give a bundle: a bean, a bundle.
 */
public interface BundleProvider {

  /** The bundle. */
  Bundle getBundle();
}
