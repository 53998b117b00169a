/*
 * Each call to create returns a new Hub; it reads nothing from the container and depends on no
 * other component.
 */
package app.component.factory;

import app.options.Hub;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class HubFactory implements ComponentFactory {
  public static final HubFactory INSTANCE = new HubFactory();

  @Override
  public final Object create(final ComponentContainer component) {
    return new Hub();
  }
}
