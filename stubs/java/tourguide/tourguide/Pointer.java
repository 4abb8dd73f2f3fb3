// Stand-in for TourGuide's tourguide.tourguide.Pointer (not served by any registry here): the app
// only ever passes null to TourGuide.setPointer, so no pointer is drawn and the class holds nothing.
package tourguide.tourguide;

public class Pointer {
}
