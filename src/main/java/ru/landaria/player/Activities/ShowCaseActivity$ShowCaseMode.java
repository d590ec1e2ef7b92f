/*
 * Tutorial modes, each with the number of steps ShowCaseActivity shows before finishing;
 * StartUpListAndDrag's 5 equals StartUpList's 4 plus ListDrag's 1.
 */
package ru.landaria.player.Activities;

public enum ShowCaseActivity$ShowCaseMode {

    StartUpList(4),
    ListDrag(1),
    StartUpListAndDrag(5),
    Playback(1),
    EqualizerBands(1),
    EqualizerEff1(1),
    EqualizerEff2(1);

    final int stepCount;

    ShowCaseActivity$ShowCaseMode(int stepCount) {
        this.stepCount = stepCount;
    }
}
