/*
 * Sends presentation events out to two consumers. emit always forwards to the authoritative
 * publisher, and also to local presentation when the caller says local presentation is active in
 * this process. receive feeds only local presentation. headless builds an instance whose local
 * side discards everything.
 */
package dev.branolio.simulation;

import java.util.function.Consumer;

/** Routes presentation events to local presentation and to an authoritative publisher. */
public final class NativePresentationDelivery {
  private static final Consumer<NativePresentationEvent> DISCARD = event -> { };

  private final Consumer<NativePresentationEvent> localPresentation;
  private final Consumer<NativePresentationEvent> authoritativePublisher;

  public NativePresentationDelivery(Consumer<NativePresentationEvent> localPresentation,
                                    Consumer<NativePresentationEvent> authoritativePublisher) {
    if (localPresentation == null || authoritativePublisher == null) {
      throw new IllegalArgumentException("native presentation delivery ports are required");
    }
    this.localPresentation = localPresentation;
    this.authoritativePublisher = authoritativePublisher;
  }

  public static NativePresentationDelivery graphical(
      Consumer<NativePresentationEvent> localPresentation,
      Consumer<NativePresentationEvent> authoritativePublisher) {
    return new NativePresentationDelivery(localPresentation, authoritativePublisher);
  }

  public static NativePresentationDelivery headless(
      Consumer<NativePresentationEvent> authoritativePublisher) {
    // In headless mode, receive and local emits go to DISCARD, so only publishing has an effect.
    return new NativePresentationDelivery(DISCARD, authoritativePublisher);
  }

  public void emit(NativePresentationEvent event, boolean sameProcessPresentationActive) {
    if (event == null) {
      return;
    }
    if (sameProcessPresentationActive) {
      // Local presentation runs before publishing; if it throws, the event is not published.
      localPresentation.accept(event);
    }
    authoritativePublisher.accept(event);
  }

  public void receive(NativePresentationEvent event) {
    if (event != null) {
      localPresentation.accept(event);
    }
  }
}
