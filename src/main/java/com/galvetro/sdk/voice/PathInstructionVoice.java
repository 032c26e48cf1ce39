/*
 * Turns a list of navigation path segments into translated turn-by-turn instructions and speaks
 * them. The constructor runs linkRoutes and then buildInstructions. Each path becomes a PathRoute
 * of RouteSteps whose maneuvers come from bearing changes between vertices. Close or consecutive
 * forward steps are merged and culled, and route ends are linked with level, zone or destination
 * transitions. Each remaining step becomes an Instruction in English, Simplified and Traditional
 * Chinese that names a nearby point of interest or conveyor. Calling initTextToSpeech is required
 * before speakInstruction or doSpeakFromPosition can speak, and lastSpokenIndex stops the same
 * instruction from being repeated unless the call forces it.
 */
package com.galvetro.sdk.voice;

import android.content.Context;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.NavigationPath;
import com.galvetro.sdk.R;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.Instruction;
import com.galvetro.sdk.data.model.InstructionGroup;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds the routes and instructions for one set of paths. When the paths are null,
 * instructions stays the initial empty list and routes stays null.
 */
public class PathInstructionVoice {

    private static final String TAG = "PathInstructionVoice";
    /**
     * A vertex counts as a left or right turn only when its signed bearing change is beyond this.
     * The same limit decides whether the net change of a merged proximity run becomes a turn.
     */
    private static final double TURN_THRESHOLD_DEGREES = 45d;
    /**
     * Applies only to the net bearing change of a proximity run. Above this the merged anchor
     * becomes a UTurn instead of a plain turn.
     */
    private static final double U_TURN_THRESHOLD_DEGREES = 160d;
    /**
     * A non-chained step closer than this to the current anchor is marked Proximity, and its
     * bearing change is folded into that anchor.
     */
    private static final double PROXIMITY_METERS = 5d;

    private Context context;
    private List<PathRoute> routes = null;
    private List<Instruction> instructions = new ArrayList<>();
    private TextToSpeech tts;
    private DataApi dataApi = SDK.getInstance().getDataApi();
    private List<String> blacklist;
    /**
     * Stays true until the second pass of buildRoute meets an unmarked step or the end of a
     * forward chain. While it is true, a proximity merge gives Forward instead of a turn. It is an
     * instance field and is never reset between buildRoute calls, so once one route clears it, it
     * stays cleared for the routes built after.
     */
    private boolean atPathStart = true;
    /**
     * Starts at -1 so that the first call to speakInstruction with any real index passes the
     * repeat check.
     */
    private int lastSpokenIndex = -1;
    /**
     * When this is false, speakInstruction still records the index and reports success, but
     * nothing is spoken.
     */
    private boolean voiceAssist = true;

    /**
     * One vertex of a route. point is the step's target and moves forward when later steps are
     * merged into it. originPoint is where the instruction starts and is what doSpeakFromPosition
     * matches against.
     */
    private class RouteStep {
        public Point point;
        public Point originPoint;
        double distanceToNext;
        double bearingFromPrevious;
        Maneuver maneuver;
        Maneuver transition; // Used to write the next action into current step.
        public int level;
        public String zone;
        /**
         * nextLevel and nextZone are filled by linkRoutes only on a route's last step and on the
         * step just before a level or zone change. Both are read when naming the target level or
         * section.
         */
        int nextLevel;
        String nextZone;
        /**
         * Defaults to empty, so the conveyor switch in buildInstructions falls back to the
         * unknown-conveyor phrase unless linkRoutes copies a type in.
         */
        public String conveyorType = "";
    }

    /**
     * The steps of one NavigationPath on a single level and zone. usedConveyorType is read when
     * the route before this one ends in a level change.
     */
    private class PathRoute {
        List<RouteStep> steps;
        public int level;
        public String zone;
        public String usedConveyorType;
    }

    private enum Maneuver {
        Forward,
        TurnLeft,
        TurnRight,
        UTurn,
        ChangeLevel,
        ChangeZone,
        Destination
    }

    /**
     * Marks are used only to pick steps for removal: any step left with a non-null mark is culled.
     */
    private enum StepJoin {
        Proximity,      // Groups with turning steps only when close to previous step.
        ChainForward,   // Merges or hops to forward steps as long as multiple forward steps in a sequence.
        Merge           // Forward step folded into the preceding turn step.
    }

    /**
     * Same as the three-argument constructor with an empty category blacklist.
     */
    public PathInstructionVoice(Context context, List<NavigationPath> paths) {
        this(context, paths, new ArrayList<>());
    }

    public PathInstructionVoice(Context context, List<NavigationPath> paths, List<String> blacklist) {
        this.context = context;
        this.blacklist = blacklist;

        if (paths == null) {
            this.routes = null;
            Log.e(TAG, "Path not found");
        } else {
            // linkRoutes must run first, because buildInstructions reads the routes field that it
            // assigns.
            linkRoutes(paths);
            buildInstructions();
        }
    }

    public boolean speakInstruction(int index) {
        return speakInstruction(index, false, null);
    }

    public boolean speakInstruction(int index, boolean isForced) {
        return speakInstruction(index, isForced, null);
    }

    /**
     * Returns true only when an engine exists. The index is recorded even without an engine, so a
     * later unforced call with the same index returns false. instructions.get throws for an index
     * out of range. QUEUE_FLUSH cuts off any speech in progress, and the utterance id is built
     * from the index, as in "instruction3".
     */
    public boolean speakInstruction(int index, boolean isForced, UtteranceProgressListener utteranceProgressListener) {
        boolean spoken = false;
        if(lastSpokenIndex != index || isForced) {
            if(tts != null) {
                if (voiceAssist) {
                    // The wrapper replaces any listener already set on the engine. A null listener
                    // leaves the earlier one in place.
                    if (utteranceProgressListener != null)
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onDone(String utteranceId) {
                                utteranceProgressListener.onDone(utteranceId);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                utteranceProgressListener.onError(utteranceId);
                            }

                            @Override
                            public void onStart(String utteranceId) {
                                utteranceProgressListener.onStart(utteranceId);
                            }
                        });

                    tts.speak(LocaleHelper.getName(context, instructions.get(index).getMessage()), TextToSpeech.QUEUE_FLUSH, null, "instruction" + index);
                }
                spoken = true;
            }
            lastSpokenIndex = index;
        }
        return spoken;
    }

    /**
     * Picks the instruction whose origin is nearest the last known location, on the same zone and
     * level and within the configured vicinity, then speaks it. Returns its index, or -1 when
     * there is no location, no candidate, or speakInstruction declines, as it does for a repeat of
     * the last index.
     */
    public int doSpeakFromPosition() {
        VenueLocation location = SDK.getInstance().getLocationEngine().getLastKnownLocation();

        if(location != null) {
            Integer bestIndex = null;
            // A large starting distance, so the first candidate always wins; the real cap is
            // maxVicinity.
            double shortestDistance = 9e9;
            double maxVicinity = context.getResources().getInteger(R.integer.cpn_navigation_voice_node_vicinity_meter);

            for (int i = 0; i < instructions.size(); i++) {
                Instruction instruction = instructions.get(i);
                if (location.zone.equals(instruction.getSectionCode()) && location.level == instruction.getLevel()) {
                    double distance = TurfMeasurement.distance(
                            location.getTurfPoint(),
                            Point.fromLngLat(
                                    instruction.getOriginCoordinates().get(0),
                                    instruction.getOriginCoordinates().get(1)
                            ),
                            "meters");
                    // Because of the <= test, a later instruction wins a tie: with two origins
                    // both 3 m away, the second index is chosen.
                    if (distance <= shortestDistance && distance < maxVicinity) {
                        shortestDistance = distance;
                        bestIndex = i;
                    }
                }
            }

            if (bestIndex != null && speakInstruction(bestIndex)) {
                return bestIndex;
            }
        }

        return -1;
    }

    public List<Instruction> getInstructionList() {
        return instructions;
    }

    /**
     * Groups consecutive instructions that share level and section code. A return to an earlier
     * level starts a new group, so levels 1,1,2,1 make three groups.
     */
    public List<InstructionGroup> getInstructionGroupList() {
        List<InstructionGroup> groups = new ArrayList<>();
        InstructionGroup lastGroup = null;
        for(Instruction instruction : instructions) {
            if(lastGroup != null && lastGroup.getLevel() == instruction.getLevel() && lastGroup.getSection().equals(instruction.getSectionCode())) {
                lastGroup.appendInstruction(instruction);
            } else {
                if(lastGroup != null)
                    groups.add(lastGroup);
                lastGroup = new InstructionGroup(instruction.getSectionCode(), instruction.getLevel());
                lastGroup.appendInstruction(instruction);
            }
        }

        if(lastGroup != null)
            groups.add(lastGroup);
        return groups;
    }

    /**
     * Builds a route per path, then links each route's last step to the next route, or marks it as
     * the destination, and copies that transition onto the step before it.
     */
    private void linkRoutes(List<NavigationPath> paths) {
        List<PathRoute> routes = new ArrayList<>();
        for(NavigationPath path: paths){
            routes.add(buildRoute(path));
        }

        int routeCount = routes.size();

        // For each path get last step, and link the next path by writing the next path's
        // level and zone. Otherwise link as destination.
        for(int i = 0; i < routeCount; i++){
            List<RouteStep> steps = routes.get(i).steps;
            RouteStep lastStep = steps.get(steps.size() - 1);

            if(i == routeCount - 1){
                // Link as destination.
                lastStep.maneuver = Maneuver.Destination;
            } else {
                // Link next node's data, check if level / zone changed.
                PathRoute nextRoute = routes.get(i+1);
                // The chained assignment stores the next route's level and zone on the last step
                // and keeps local copies for the comparisons below.
                int nextLevel = lastStep.nextLevel = nextRoute.level;
                String nextZone = lastStep.nextZone = nextRoute.zone;

                // A level change takes precedence over a zone change. When neither differs, the
                // maneuver stays as buildRoute left it.
                if(lastStep.level != nextLevel){
                    // Level change transition.
                    lastStep.maneuver = Maneuver.ChangeLevel;
                } else if(!lastStep.zone.equals(nextZone)){
                    // Zone change transition.
                    lastStep.maneuver = Maneuver.ChangeZone;
                }
            }

            // Only the steps before the last are scanned, so each one can look at its successor's
            // maneuver set just above.
            for(int stepIndex = 0; stepIndex < steps.size() - 1; stepIndex++){
                // Mark the next action in current step.
                RouteStep currentStep =  steps.get(stepIndex);
                RouteStep nextStep = steps.get(stepIndex + 1);

                if(nextStep.maneuver == Maneuver.ChangeLevel) {
                    currentStep.transition = Maneuver.ChangeLevel;
                    // TODO: handle same conveyor but jumps to different level?
                    currentStep.nextLevel = nextStep.nextLevel;
                    currentStep.nextZone = nextStep.nextZone;
                    if(i != routeCount - 1) {
                        // The conveyor type comes from the following route, which is the one
                        // reached by the level change.
                        currentStep.conveyorType = routes.get(i+1).usedConveyorType;   // Use conveyor type of next zone/level.
                    }
                } else if(nextStep.maneuver == Maneuver.ChangeZone) {
                    currentStep.transition = Maneuver.ChangeZone;
                    // TODO: handle same conveyor but jumps to different level?
                    currentStep.nextLevel = nextStep.nextLevel;
                    currentStep.nextZone = nextStep.nextZone;
                } else if(nextStep.maneuver == Maneuver.Destination) {
                    currentStep.transition = Maneuver.Destination;
                }
            }
        }

        this.routes = routes;
    }

    /**
     * Turns one path into steps with maneuvers. It then runs three passes: marking close or
     * chained steps, merging them into anchors, and folding a turn's following forward step into
     * the turn, with culling between passes.
     */
    private PathRoute buildRoute(NavigationPath path) {
        PathRoute route = new PathRoute();
        route.steps = new ArrayList<>();
        route.level = path.level;
        route.zone = path.zone;
        route.usedConveyorType = path.usedConveyorType;

        // Initiate a list of Venue location
        List<VenueLocation> pathRoute = new ArrayList<>();
        // lnglats is read in pairs, so it must hold an even count of values.
        for(int i = 0; i < path.lnglats.length; i += 2){
            pathRoute.add(new VenueLocation(path.lnglats[i+1], path.lnglats[i], path.level, path.zone));
        }

        // Generate Steps directly from connected nodes.
        int pointsLength = pathRoute.size();
        // deltas[i] is the turn angle at point i. Entries 0 and the last stay 0, because those
        // points have no incoming or outgoing segment.
        double[] deltas = new double[pointsLength];

        // Pre-calculate deltas so it can be reused.
        for (int i = 1; i < pointsLength - 1; i++){
            VenueLocation a = pathRoute.get(i - 1),
                    b = pathRoute.get(i),
                    c = pathRoute.get(i + 1);

            Point ap = a.getTurfPoint(),
                    bp = b.getTurfPoint(),
                    cp = c.getTurfPoint();

            // Calculate the difference from last and next node.
            deltas[i] = TurfMeasurement.bearing(bp, cp) - TurfMeasurement.bearing(ap, bp);

            // Normalizes to the range (-180, 180]. For example, an incoming bearing of 170 and an
            // outgoing bearing of -170 give -340, which becomes +20, a slight right.
            if (deltas[i] <= -180) {
                deltas[i] += 360;
            }
            if (deltas[i] > 180) {
                deltas[i] -= 360;
            }
        }

        //  Generate individual steps separately with its points, bearings and maneuvers.
        for (int i = 0; i < pathRoute.size() - 1; i++) {
            VenueLocation waypoint = pathRoute.get(i);
            RouteStep step = new RouteStep();
            step.point = waypoint.getTurfPoint();
            step.level = waypoint.level;
            step.zone = waypoint.zone;
            step.originPoint = waypoint.getTurfPoint();

            if (i > 0) {
                VenueLocation a = pathRoute.get(i - 1),
                            b = waypoint;
                Point ap = a.getTurfPoint(),
                        bp = b.getTurfPoint();
                step.bearingFromPrevious = TurfMeasurement.bearing(ap, bp);
            }

            step.distanceToNext = TurfMeasurement.distance(
                    waypoint.getTurfPoint(),
                    pathRoute.get(i+1).getTurfPoint(), "meters");

            // First step is always forward.
            if(i == 0){
                // Initial step
                step.maneuver = Maneuver.Forward;
                route.steps.add(step);
                continue;
            }

            // Write the turning directions with vertex coords.
            // Start at the signed bearing change at the current point
            double delta = deltas[i];

            // If it is on a corner and not the last coordinates, check if the bearing shift on the next point as well.
            if(i < pathRoute.size() - 2) {
                for (int ptIndex = i + 1; ptIndex < pathRoute.size() - 1; ptIndex++) {
                    if (deltas[i] * deltas[ptIndex] < 0 || Math.abs(deltas[ptIndex]) >= TURN_THRESHOLD_DEGREES) {
                        break;  // Stop if the next deltas is in opposite direction or its delta reaches the threshold.
                    }

                    delta += deltas[ptIndex];   // Extend the points to next vertex if the delta angle increases
                }
            }

            // Both the vertex's own change and the summed change must pass the threshold. With
            // deltas 30 and 30 the sum is 60, but the vertex's own 30 keeps it Forward. With 50
            // followed by 10 the sum is 60, giving TurnRight.
            if (deltas[i] > TURN_THRESHOLD_DEGREES && delta > TURN_THRESHOLD_DEGREES) {
                step.maneuver = Maneuver.TurnRight;
            } else if (deltas[i] < -TURN_THRESHOLD_DEGREES && delta < -TURN_THRESHOLD_DEGREES) {
                step.maneuver = Maneuver.TurnLeft;
            } else {
                step.maneuver = Maneuver.Forward;
            }

            route.steps.add(step);
        }

        // Build default final step to destination.
        RouteStep lastStep = new RouteStep();
        lastStep.point = pathRoute.get(pathRoute.size()-1).getTurfPoint();
        lastStep.level = route.level;
        lastStep.zone = route.zone;
        lastStep.originPoint = pathRoute.get(pathRoute.size()-1).getTurfPoint();
        // A one-point path takes the bearing from its point to itself.
        if(pathRoute.size() >= 2) {
            lastStep.bearingFromPrevious = TurfMeasurement.bearing(
                  pathRoute.get(pathRoute.size() - 2).getTurfPoint(),
                  pathRoute.get(pathRoute.size() - 1).getTurfPoint()
            );
        } else {
            lastStep.bearingFromPrevious = TurfMeasurement.bearing(
                    pathRoute.get(pathRoute.size() - 1).getTurfPoint(),
                    pathRoute.get(pathRoute.size() - 1).getTurfPoint()
            );
        }
        lastStep.distanceToNext = 0f;
        route.steps.add(lastStep);

        // Steps merge rules: turn when very close to last point
        int stepsCount = route.steps.size();
        StepJoin[] marks = new StepJoin[stepsCount];
        RouteStep lastAnchor = route.steps.get(0);

        for(int i = 1; i < stepsCount; i++){
            RouteStep currentStep = route.steps.get(i);

            // To minimize forward steps announced, chain two continuous forward maneuver steps
            //  and only keep the last one's direction.

            // Mark steps as proximity if its too close.
            if((lastAnchor.maneuver == Maneuver.Forward &&  currentStep.maneuver == Maneuver.Forward)
                    || (route.steps.get(i-1).maneuver == Maneuver.Forward &&  currentStep.maneuver == Maneuver.Forward)){
                marks[i] = StepJoin.ChainForward;
            }
            else {
                double distanceToAnchor = TurfMeasurement.distance(lastAnchor.point, currentStep.point, "meters");

                // A non-chained step at least 5 m from the anchor becomes the new anchor. A closer
                // step is marked and absorbed.
                if (distanceToAnchor < PROXIMITY_METERS) {
                    marks[i] =  StepJoin.Proximity;
                } else {
                    lastAnchor = currentStep;
                }
            }
        }

        int anchor = 0;
        lastAnchor = route.steps.get(0);
        double netDelta = 0;

        for (int i = 1; i < stepsCount; i++){
            RouteStep currentStep = route.steps.get(i);

            // The turn angles of a proximity run are summed into netDelta against the anchor
            // before it.
            if(marks[i] == StepJoin.Proximity){ // anchor
                netDelta += deltas[i];

                // When the run ends, the anchor takes the net turn. Deltas of 100 and 70 give 170,
                // a UTurn. Deltas of 30 and 20 give 50, a TurnRight. Deltas of 30 and -20 give 10,
                // which is Forward.
                if(i + 1 < stepsCount && marks[i+1] != StepJoin.Proximity) {    // Merge once the proximity run ends.
                    if (atPathStart) {      // anchor path start, just adopt the new line and change the direction
                        lastAnchor.maneuver = Maneuver.Forward; // First transition
                    } else if (Math.abs(netDelta) > U_TURN_THRESHOLD_DEGREES) { // turn larger than 160deg is a u turn.
                        lastAnchor.maneuver = Maneuver.UTurn;
                    } else if (Math.abs(netDelta) > TURN_THRESHOLD_DEGREES) {  // turn larger than 45deg
                        if (netDelta > 0) {
                            lastAnchor.maneuver = Maneuver.TurnRight;
                        } else {
                            lastAnchor.maneuver = Maneuver.TurnLeft;
                        }
                    } else {    // Up to 45deg counts as forward
                        lastAnchor.maneuver = Maneuver.Forward;
                    }
                    // Copy the last point onto current merged point.
                    lastAnchor.distanceToNext = currentStep.distanceToNext;
                    // The anchor now reaches to the end of the run, so its instruction covers the
                    // culled steps.
                    lastAnchor.point = currentStep.point;

                    netDelta = 0;
                    currentStep = lastAnchor;
                } else if(i +1 >= stepsCount) { // if at last point, use the lastAnchor as the forward for destination
                    currentStep.bearingFromPrevious = lastAnchor.bearingFromPrevious;

                    marks[anchor] = StepJoin.Proximity;
                    marks[i] = null;
                }
            } else if (marks[i] == StepJoin.ChainForward) {
                // At the end of a forward chain, the step after it inherits the chain's origin, so
                // its instruction starts where the chain began. The chained steps themselves stay
                // marked and are culled.
                if(i + 1 < stepsCount && marks[i+1] != StepJoin.ChainForward) {  // End of the forward chain.
                    // Carry the chain's origin onto the step after it.
                    route.steps.get(i + 1).originPoint = lastAnchor.originPoint;
                    atPathStart = false;
                    lastAnchor = currentStep;
                    anchor = i;
                    netDelta = 0;
                }
            } else {
                // An unmarked step extends a Forward anchor's target up to this step before it
                // becomes the new anchor.
                if(lastAnchor.maneuver == Maneuver.Forward)
                    lastAnchor.point = currentStep.point;

                atPathStart = false;
                lastAnchor = currentStep;
                anchor = i;
                netDelta = 0;
            }
        }

        // Cull marked steps.
        for(int i = stepsCount -1; i >=0; i--){
            if(marks[i] != null){
                route.steps.remove(i);
            }
        }

        stepsCount = route.steps.size();
        // Fresh marks for the reduced list, since the old array no longer matches the step
        // indices.
        marks = new StepJoin[stepsCount];
        for(int i = 0; i < stepsCount -1; i++){
            if(marks[i] == null) {
                RouteStep currentStep = route.steps.get(i);
                RouteStep nextStep = route.steps.get(i + 1);
                // A turn followed directly by Forward takes over that forward step's target and
                // distance. Its transition becomes Forward, and the forward step is culled.
                if ((currentStep.maneuver == Maneuver.TurnLeft
                        || currentStep.maneuver == Maneuver.TurnRight
                        || currentStep.maneuver == Maneuver.UTurn) && nextStep.maneuver == Maneuver.Forward) {
                    // There's just one suitable forward for a given turn.
                    //      Merge the last forward into the current turn step. Overwrite the turn's target coordinate.
                    // Transition is set to the forward maneuver.
                    currentStep.transition = nextStep.maneuver;

                    // TODO Conveyor type, if for change level.
                    currentStep.point = nextStep.point;
                    currentStep.distanceToNext = nextStep.distanceToNext;

                    // Mark next forward for culling.
                    marks[i+1] = StepJoin.Merge;
                }
            }
        }

        // Cull merged forward.
        for(int i = stepsCount -1; i >=0; i--){
            if(marks[i] != null){
                route.steps.remove(i);
            }
        }

        return route;
    }

    /**
     * Builds one instruction per kept step across all routes in order. lastPoi carries across
     * route boundaries so that the same point of interest is not named twice in a row.
     */
    private void buildInstructions() {
        instructions = new ArrayList<>();
        Poi lastPoi = null;
        for(int i = 0; i < routes.size(); i++){
            PathRoute route = routes.get(i);

            for(int stepIndex = 0; stepIndex < route.steps.size(); stepIndex++){
                RouteStep step = route.steps.get(stepIndex);

                // Destination steps are only kept as the first step of a route.
                if(stepIndex != 0 && step.maneuver == Maneuver.Destination)
                    continue;

                // Build instruction message.
                int nextStepIndex = stepIndex + 1;
                RouteStep nextStep = nextStepIndex < route.steps.size() ?
                        route.steps.get(nextStepIndex) : null;

                Map<DataApi.FindOptions, Object> options = new HashMap<>();
                options.put(DataApi.FindOptions.BLACKLIST_CATEGORY, blacklist);
                // The search radius comes from an integer resource and is the same for every step.
                double maxSearchRadius = context.getResources().getInteger(R.integer.cpn_navigation_poi_vicinity_meter);
                Poi nearest = null;
                boolean omitPreposition = false;
                Translatable message = new Translatable();

                nearest = this.dataApi.findNearestOccupant(new VenueLocation(step.point, step.level, step.zone), maxSearchRadius, options);

                // When nothing is found, or the find repeats the previous point of interest, the
                // search is retried at the next step's point. The retry may still return null or
                // the same point.
                if(nearest == null || (lastPoi != null && lastPoi.getCode().equals(nearest.getCode()))) {
                    if(nextStep != null)
                        nearest = this.dataApi.findNearestOccupant(new VenueLocation(nextStep.point, nextStep.level, nextStep.zone), maxSearchRadius, options);
                }

                // Append direction string
                switch(step.maneuver) {
                    case Forward:
                        setTranslatedResource(message, R.string.cpn_navigation_go_forward);
                        break;
                    case TurnLeft:
                        setTranslatedResource(message, R.string.cpn_navigation_turn_left);
                        break;
                    case TurnRight:
                        setTranslatedResource(message, R.string.cpn_navigation_turn_right);
                        break;
                    case UTurn:
                        setTranslatedResource(message, R.string.cpn_navigation_u_turn);
                        break;
                    case ChangeLevel:
                        // With the merge flag set, the level's full name is used; otherwise its
                        // short name is used. Either falls back to the number.
                        Level nLevel = dataApi.getLevelByZoneAndIntLevel(step.nextZone, step.nextLevel);
                        // A level missing from the data is named by its number.
                        Translatable nLevelName = nLevel != null ? nLevel.getName() : levelNumber(step.nextLevel);
                        Translatable nLevelShortName = nLevel != null ? nLevel.getShortName() : levelNumber(step.nextLevel);

                        if(context.getResources().getBoolean(R.bool.cpn_navigation_merge_zone_levels)) {
                            Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
                            Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
                            Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
                            // Each language is formatted with its own localized resources, so the
                            // template and the inserted name match per language.
                            setTranslatedText(message,
                                    enRes.getString(R.string.cpn_navigation_change_level, nLevelName.getEn()),
                                    cnRes.getString(R.string.cpn_navigation_change_level, nLevelName.getZhCn()),
                                    twRes.getString(R.string.cpn_navigation_change_level, nLevelName.getZhTw()));
                        } else {
                            Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
                            Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
                            Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
                            setTranslatedText(message,
                                    enRes.getString(R.string.cpn_navigation_change_level, nLevelShortName.getEn()),
                                    cnRes.getString(R.string.cpn_navigation_change_level, nLevelShortName.getZhCn()),
                                    twRes.getString(R.string.cpn_navigation_change_level, nLevelShortName.getZhTw()));
                        }
                        break;
                    case ChangeZone:
                        // With the merge flag set, a zone change is announced as a change to the
                        // next level's name. Otherwise it is announced with the section name,
                        // using the same template.
                        if(context.getResources().getBoolean(R.bool.cpn_navigation_merge_zone_levels)) {
                            Level nextLevel = dataApi.getLevelByZoneAndIntLevel(step.nextZone, step.nextLevel);
                            Translatable nextLevelName = nextLevel != null ? nextLevel.getName() : levelNumber(step.nextLevel);
                            Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
                            Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
                            Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
                            setTranslatedText(message,
                                    enRes.getString(R.string.cpn_navigation_change_level, nextLevelName.getEn()),
                                    cnRes.getString(R.string.cpn_navigation_change_level, nextLevelName.getZhCn()),
                                    twRes.getString(R.string.cpn_navigation_change_level, nextLevelName.getZhTw()));
                        } else {
                            Section nSection = dataApi.getSectionByCode(step.nextZone);
                            // A section missing from the data is named by its zone code.
                            Translatable nSectionName = nSection != null ? nSection.getName()
                                    : new Translatable(step.nextZone, step.nextZone, step.nextZone);
                            Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
                            Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
                            Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
                            setTranslatedText(message,
                                    enRes.getString(R.string.cpn_navigation_change_level, nSectionName.getEn()),
                                    cnRes.getString(R.string.cpn_navigation_change_level, nSectionName.getZhCn()),
                                    twRes.getString(R.string.cpn_navigation_change_level, nSectionName.getZhTw()));
                        }
                        break;
                    case Destination:
                        setTranslatedResource(message, R.string.cpn_navigation_destination);
                        break;
                }

                // Append combining string
                if(step.maneuver != Maneuver.ChangeLevel && step.maneuver != Maneuver.ChangeZone && step.maneuver != Maneuver.Destination) {
                    // Append transition direction.
                    if (step.transition == Maneuver.ChangeLevel) {
                        int resId = R.string.cpn_navigation_to_unknown_conveyor;

                        // Any other type, including the empty default, keeps the unknown-conveyor
                        // phrase.
                        switch (step.conveyorType) {
                            case "lift":
                                resId = R.string.cpn_navigation_to_lift;
                                break;
                            case "escalator":
                                resId = R.string.cpn_navigation_to_escalator;
                                break;
                            case "stair":
                                resId = R.string.cpn_navigation_to_staircase;
                                break;
                        }
                        appendTranslatedResource(message, resId);
                    } else if (step.transition == Maneuver.ChangeZone) {
                        appendTranslatedResource(message, R.string.cpn_navigation_change_zone);
                    } else if (step.transition == Maneuver.Destination) {
                        appendTranslatedResource(message, R.string.cpn_navigation_to_destination);
                    } else {
                        // A point of interest is appended only when it differs from the one found
                        // for the previous instruction.
                        if(nearest != null && (lastPoi == null || !nearest.getCode().equals(lastPoi.getCode()))){
                            Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
                            Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
                            Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
                            appendTranslatedText(message,
                                    enRes.getString(R.string.cpn_navigation_to_poi, nearest.getName().getEn()),
                                    cnRes.getString(R.string.cpn_navigation_to_poi, nearest.getName().getZhCn()),
                                    twRes.getString(R.string.cpn_navigation_to_poi, nearest.getName().getZhTw()));
                        }
                    }
                    omitPreposition = true;
                }

                // To Facilitate English grammar rule
                appendTranslatedText(message, ".", "。", "。");

                // Clear a forward step without poi that got no combining text.
                if(step.maneuver == Maneuver.Forward && nearest == null && !omitPreposition) {
                    setTranslatedText(message, "", "", "");
                }

                // The instruction's coordinates are the step's target. The origin set below is
                // where doSpeakFromPosition looks for the listener.
                Instruction instruction = new Instruction(
                        step.point.coordinates(),
                        message,
                        step.zone,
                        step.level
                );
                instruction.setOriginCoordinates(step.originPoint.coordinates());
                instructions.add(instruction);

                // lastPoi takes this step's result, null included, so a point of interest is only
                // suppressed when the instruction right before found it.
                lastPoi = nearest;
            }

        }
    }

    // Shortcuts
    private void appendTranslatedText(Translatable text, String en, String cn, String tw){
        text.appendEn(en);
        text.appendZhCn(cn);
        text.appendZhTw(tw);
    }

    private void setTranslatedText(Translatable text, String en, String cn, String tw) {
        text.setEn(en);
        text.setZhCn(cn);
        text.setZhTw(tw);
    }

    /**
     * Used when a level is missing from the data. For example, level -1 becomes "-1" in all three
     * languages.
     */
    private Translatable levelNumber(int level) {
        String number = String.valueOf(level);
        return new Translatable(number, number, number);
    }

    private void appendTranslatable(Translatable text, Translatable trans) {
        text.appendEn(trans.getEn());
        text.appendZhCn(trans.getZhCn());
        text.appendZhTw(trans.getZhTw());
    }

    /**
     * Resolves the same resource id in English, Simplified Chinese and Traditional Chinese
     * resources and appends each to its matching language.
     */
    private void appendTranslatedResource(Translatable text, int resId){
        Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
        Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
        Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
        appendTranslatedText(text, enRes.getString(resId), cnRes.getString(resId), twRes.getString(resId));
    }

    /**
     * Same lookup as appendTranslatedResource, but the text replaces each language's current value
     * instead of extending it.
     */
    private void setTranslatedResource(Translatable text, int resId){
        Resources enRes = LocaleHelper.getLocalizedResources(context, "en");
        Resources cnRes = LocaleHelper.getLocalizedResources(context, "zh_CN");
        Resources twRes = LocaleHelper.getLocalizedResources(context, "zh_TW");
        setTranslatedText(text, enRes.getString(resId), cnRes.getString(resId), twRes.getString(resId));
    }

    /**
     * Creates the engine bound to the Google TTS package. Initialization is asynchronous, and
     * onTtsReady runs when it finishes.
     */
    public void initTextToSpeech(final TextToSpeech.OnInitListener onInitListener){
        tts = new TextToSpeech(context, status -> onTtsReady(onInitListener, status), "com.google.android.tts");
    }

    /**
     * Chooses a voice locale from the app language code and then forwards the status to the
     * caller's listener. Traditional Chinese maps to a Cantonese (Hong Kong) voice, and
     * unrecognized codes keep US English.
     */
    private void onTtsReady(final TextToSpeech.OnInitListener onInitListener, int status) {
        Locale locale = Locale.US;
        switch(LocaleHelper.getLanguageCode(this.context, false)) {
            case "zh-rTW":
            case "zh_TW":
                locale = new Locale("yue", "HK");
                break;
            case "zh-rCN":
            case "zh_CN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "en":
                locale = Locale.US;
                break;
        }

        // getVoices() gives null when the engine failed to start or could not be asked.
        Set<Voice> voices = tts != null && status == TextToSpeech.SUCCESS ? tts.getVoices() : null;
        if(voices != null) {
            // The first voice whose locale string matches exactly is used. When none matches, the
            // engine's default voice stays.
            for (Voice voice : voices) {
                if (voice.getLocale().toString().equals(locale.toString())) {
                    tts.setVoice(voice);
                    break;
                }
            }
        }

        if(onInitListener != null) {
            onInitListener.onInit(status);
        }
    }

    /**
     * After shutdown the engine is dropped, so speakInstruction no longer speaks.
     */
    public void stopTextToSpeech() {
        if(tts != null) {
            // stop flushes the current utterance before shutdown releases the engine.
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    public boolean isVoiceAssist() {
        return voiceAssist;
    }

    /**
     * Affects only later calls to speakInstruction; speech already in progress is not stopped.
     */
    public void setVoiceAssist(boolean voiceAssist) {
        this.voiceAssist = voiceAssist;
    }
}
