/*
 * Implements CameraComponent with no bindings. inject does nothing to its target, and the builder
 * only null-checks a CameraModule before discarding it.
 */
package net.bririvex.nomad.camera;

import dagger.internal.Preconditions;

public final class DaggerCameraComponent implements CameraComponent {
  private DaggerCameraComponent(Builder builder) {  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  public static CameraComponent create() {
    return new Builder().build();
  }

  @Override
  public void inject(PhotogrammetryActivity target) {
  }
  public static final class Builder {
    private Builder() {  }
    
    public CameraComponent build() {
      return new DaggerCameraComponent(this);
    }
    
    /**
     * @deprecated This module is declared, but an instance is not used in the component.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public Builder cameraModule(CameraModule cameraModule) {
      // Throws on a null module. A non-null module is not stored.
      Preconditions.checkNotNull(cameraModule);
      return this;
    }
  }
}
