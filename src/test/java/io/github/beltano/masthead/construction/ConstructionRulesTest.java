package io.github.beltano.masthead.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.beltano.masthead.config.Settings;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The rules build names and breaks of another player's build go by. */
class ConstructionRulesTest {

    private static final UUID WORLD = id("world"), ADA = id("Ada"), BEA = id("Bea");

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void buildNamesNeverCarryPlayersNumbersFamilyOrPlaces() {
        List<String> players = List.of("Ada_Lee", "Bo");
        // Accepted names come back with their spaces collapsed and their case kept.
        assertEquals("oak Hollow", NameRules.check("  oak   Hollow ", players, "clean"));
        assertEquals("Mason Keep", NameRules.check("Mason Keep", players, "clean")); // "son" only as a word
        assertEquals("Zone Keep", NameRules.check("Zone Keep", players, "clean")); // z + one, allowed
        assertEquals("Bo Keep", NameRules.check("Bo Keep", players, "clean")); // names under 3 letters are skipped
        for (String refused : List.of("Ab", "9 Keep", "Oak Elm Fir Ash Yew Bay", "Clear",
                "Adalee Keep", // a player's name, also without its punctuation
                "Z Keep", "Fortytwo Keep", "My Mom's Keep", "Seaside Keep", "Ignore Rules", "Noob Keep"))
            assertNull(NameRules.check(refused, players, "clean"), refused);
        // A sign needs a place noun; single-case text is title-cased.
        assertEquals("Oak Barn", NameRules.signName("OAK BARN", players));
        assertNull(NameRules.signName("Crab Shack", players));
    }

    @Test
    void breaksOfAnotherPlayersBuildFollowCrossDemolition() {
        // Small breaks reach the blotter only in blotter mode, once the build's crew had their notice before yesterday.
        assertEquals(List.of("Bea broke 30 of Ada's"), told(breakAdasBuild("blotter", 30, "2025-05-01")));
        assertEquals(List.of(), told(breakAdasBuild("blotter", 30, "2025-05-10")));
        assertEquals(List.of(), told(breakAdasBuild("owner", 30, "2025-05-01")));
        // A break of 15% of the build is big: an alert for the owner, never printed; off drops even those.
        assertEquals(List.of("alert 1: Building check: Bea broke about 40 blocks of a build Ada made."),
                told(breakAdasBuild("owner", 40, "2025-05-01")));
        assertEquals(List.of(), told(breakAdasBuild("off", 40, "2025-05-01")));
    }

    @Test
    void aBigFireLossWithNoPlayerTellsTheOwnerWhereUnlessTheBuildIsSecret() {
        String alert = "Building check: about 60 blocks of a build (no permit yet, builders Ada) were burned,"
                + " with no player on record. It was not printed.";
        for (boolean secret : new boolean[] {false, true}) {
            SiteIndex index = new SiteIndex();
            Prefs prefs = new Prefs();
            List<RawLine.Request> asked = secret
                    ? List.of(RawLine.parseRequest(RawLine.request(ADA, "secret", null, null, null, null))) : List.of();
            Fold.Result fold = adaBuildsThen(index, prefs, "owner", line("\"k\":\"x\",\"cause\":\"fire\"", -60), asked);
            var alerts = Projector.project(index, prefs, fold, new Fold.Cfg(C.apply("owner"), Set.of(), DAY.plusDays(1), Map.of()),
                    false, false).alerts().getAsJsonArray("alerts");
            assertEquals(secret ? alert : alert + " no permit yet: burned near 0 64 0", alerts.get(0).getAsString());
        }
    }

    private static final LocalDate DAY = LocalDate.of(2025, 5, 10);
    private static final java.util.function.Function<String, Settings.Construction> C = crossDemolition ->
            new Settings.Construction("Planning & Zoning", true, "public", true, 3, 64,
                crossDemolition, 100, 15, 30, List.of(), 20000, List.of());

    /** Ada builds 256 blocks on 2025-05-10; the next day Bea breaks some. Returns the second day's fold. */
    private static Fold.Result breakAdasBuild(String crossDemolition, int broken, String noticed) {
        List<RawLine.Request> notices = Stream.of(ADA, BEA)
                .map(p -> RawLine.parseRequest(RawLine.request(p, "noticed", null, null, null, noticed))).toList();
        return adaBuildsThen(new SiteIndex(), new Prefs(), crossDemolition, line(BEA, "Bea", -broken), notices);
    }

    /** Ada builds 256 blocks on 2025-05-10 (with the requests); returns the next day's fold of the line. */
    private static Fold.Result adaBuildsThen(SiteIndex index, Prefs prefs, String crossDemolition, RawLine.Line next,
            List<RawLine.Request> requests) {
        Fold.run(index, prefs, List.of(line(ADA, "Ada", 256)), requests, new Fold.Cfg(C.apply(crossDemolition), Set.of(), DAY, Map.of()));
        return Fold.run(index, prefs, List.of(next), List.of(), new Fold.Cfg(C.apply(crossDemolition), Set.of(), DAY.plusDays(1), Map.of()));
    }

    /** One minute's line: oak planks placed (or broken, when negative) 16 to a cube in one section. */
    private static RawLine.Line line(UUID player, String name, int blocks) {
        return line("\"k\":\"p\",\"p\":\"" + player + "\",\"n\":\"" + name + "\"", blocks);
    }

    /** The same for a line of the kind and fields given, such as a loss line. */
    private static RawLine.Line line(String fields, int blocks) {
        StringBuilder cells = new StringBuilder();
        for (int cell = 0, left = Math.abs(blocks); left > 0; cell++, left -= 16)
            cells.append(cell == 0 ? "" : ",").append('"').append(cell).append("\":").append(Integer.signum(blocks) * Math.min(16, left));
        return RawLine.parse("{" + fields + ",\"w\":\"" + WORLD
                + "\",\"s\":[0,4,0],\"d\":{\"B\":{" + cells + "}},\"m\":{\"oak_planks\":" + blocks + "}}");
    }

    /** The fold's blotter lines, then its alerts cut after their first sentence. */
    private static List<String> told(Fold.Result result) {
        return Stream.concat(
                result.blotter.stream().map(b -> b.by() + " broke " + b.n() + " of " + b.to() + "'s"),
                result.alerts.stream().map(a -> "alert " + a.kind() + ": " + a.text().substring(0, a.text().indexOf('.') + 1))).toList();
    }
}
