/*
 * Seeds the local store with built-in sound packs and sounds on first use. insertDefaultData first
 * runs the Realm migration check, then looks at the sound count. Only when no sound exists does it
 * save five packs, each with a fixed id, an upper-case name and a number from 1 to 5. It then
 * saves twelve sounds into each pack plus one sound with no pack, 61 sounds in all. Packs are
 * saved first because each saveSound call takes the pack object it belongs to.
 */
package com.pririnor.slangger.helpers;

import android.content.Context;

import com.pririnor.slangger.entities.SoundPack;
import com.pririnor.slangger.interactors.SoundInteractor;

public class DefaultData {

    public static void insertDefaultData(Context pContext) {

        // The migration has to run before the first query here. Opening a Realm whose stored
        // schema is older than the model throws RealmMigrationNeededException, which
        // verifyMigrationNeeded catches and resolves.
        RealmMigrationHelpers.verifyMigrationNeeded(pContext);

        // The guard is an empty sound table. Once any sound exists, repeated calls on later starts
        // add nothing.
        if (SoundInteractor.getSounds(pContext).size() == 0) {

            // savePack takes an id, the display name and a number, and returns the stored pack.
            // The five returned packs are the owners passed to the saveSound calls below.
            SoundPack ticoPack = SoundInteractor.savePack(pContext, "1CohqvURki", "PACK TICO", 1);
            SoundPack emotions = SoundInteractor.savePack(pContext, "YLoVsWpKUi", "EMOCIONES", 2);
            SoundPack experiences = SoundInteractor.savePack(pContext, "14MW7GCMlX", "EXPERIENCIAS", 3);
            SoundPack animals = SoundInteractor.savePack(pContext, "YCswNryZPe", "ANIMALES", 4);
            SoundPack various = SoundInteractor.savePack(pContext, "mHMyR6cogq", "VARIOS", 5);

            // Each saveSound call passes an id, a lower-case name, the owning pack and true. These
            // twelve belong to the emotions pack.
            SoundInteractor.saveSound(pContext, "DjGFL2esT4", "si", emotions, true);
            SoundInteractor.saveSound(pContext, "KI8AYdgWs9", "no", emotions, true);
            SoundInteractor.saveSound(pContext, "cSG3O8X8Rc", "aplausos", emotions, true);
            SoundInteractor.saveSound(pContext, "VPMo8ohmM6", "ahh", emotions, true);
            SoundInteractor.saveSound(pContext, "RfI3LYmhLd", "aww", emotions, true);
            SoundInteractor.saveSound(pContext, "JSZf90NOxE", "enojado", emotions, true);
            SoundInteractor.saveSound(pContext, "ypDgyRnFm6", "llorar", emotions, true);
            SoundInteractor.saveSound(pContext, "IofLNw3yrM", "risa", emotions, true);
            SoundInteractor.saveSound(pContext, "gGsIY5Co9k", "triste", emotions, true);
            SoundInteractor.saveSound(pContext, "dKjpVEB3wT", "abucheo", emotions, true);
            SoundInteractor.saveSound(pContext, "rZ8uwNXsBE", "golpe", emotions, true);
            SoundInteractor.saveSound(pContext, "z1TbKE0rkp", "suspenso", emotions, true);

            // Twelve sounds for the various pack, with the same argument pattern.
            SoundInteractor.saveSound(pContext, "gzi4tbgYz3", "wtf", various, true);
            SoundInteractor.saveSound(pContext, "60rCjGHpJ5", "pedo", various, true);
            SoundInteractor.saveSound(pContext, "2q1tVWLlkR", "inodoro", various, true);
            SoundInteractor.saveSound(pContext, "WfhhHHkePJ", "bateria", various, true);
            SoundInteractor.saveSound(pContext, "OtWL2dJH3g", "trompeta", various, true);
            SoundInteractor.saveSound(pContext, "jgJwUPinE6", "violin", various, true);
            SoundInteractor.saveSound(pContext, "aklBJZxRnc", "tambor", various, true);
            SoundInteractor.saveSound(pContext, "Bc9RItCJMU", "logro", various, true);
            SoundInteractor.saveSound(pContext, "L81VU4mUr5", "bye_bye", various, true);
            SoundInteractor.saveSound(pContext, "3kA6cRiW0p", "corazon", various, true);
            SoundInteractor.saveSound(pContext, "pf5piIyiMY", "besos", various, true);
            SoundInteractor.saveSound(pContext, "XBYGwgDYgW", "santa_claus", various, true);

            // Twelve sounds for the animals pack.
            SoundInteractor.saveSound(pContext, "JC2wZGdpbC", "burro", animals, true);
            SoundInteractor.saveSound(pContext, "CsTR1tKywv", "caballo", animals, true);
            SoundInteractor.saveSound(pContext, "sxTY7nygny", "cerdo", animals, true);
            SoundInteractor.saveSound(pContext, "1XDlaF9mer", "gallo", animals, true);
            SoundInteractor.saveSound(pContext, "wCYlFAZUlU", "gato", animals, true);
            SoundInteractor.saveSound(pContext, "vvDTvBXC5u", "grillo", animals, true);
            SoundInteractor.saveSound(pContext, "MT6Nkzf2YH", "lobo", animals, true);
            SoundInteractor.saveSound(pContext, "4TteyYp7s6", "mosquito", animals, true);
            SoundInteractor.saveSound(pContext, "tpxYkmI9Bu", "oveja", animals, true);
            SoundInteractor.saveSound(pContext, "FqWK0TZm4v", "perro", animals, true);
            SoundInteractor.saveSound(pContext, "iu35pzTsU6", "pollo", animals, true);
            SoundInteractor.saveSound(pContext, "I10OFDMsto", "vaca", animals, true);

            // Twelve sounds for the experiences pack.
            SoundInteractor.saveSound(pContext, "LLOxj8qmrU", "carro", experiences, true);
            SoundInteractor.saveSound(pContext, "m3ISAHx9vY", "cerveza", experiences, true);
            SoundInteractor.saveSound(pContext, "IKn5wR0O48", "circo", experiences, true);
            SoundInteractor.saveSound(pContext, "NmBefdJ0Bl", "reloj", experiences, true);
            SoundInteractor.saveSound(pContext, "g4mccq3RuT", "cuckoo", experiences, true);
            SoundInteractor.saveSound(pContext, "1qmbWhNdvL", "cumpleanos", experiences, true);
            SoundInteractor.saveSound(pContext, "Uibj587WCQ", "despertador", experiences, true);
            SoundInteractor.saveSound(pContext, "cXAbFwz2Ek", "dinero", experiences, true);
            SoundInteractor.saveSound(pContext, "SbpNCNciSV", "fiesta", experiences, true);
            SoundInteractor.saveSound(pContext, "hY2zGP9oET", "latigo", experiences, true);
            SoundInteractor.saveSound(pContext, "3Pv37Pjeyi", "silbato", experiences, true);
            SoundInteractor.saveSound(pContext, "ie8xKcx2iB", "sirena_policial", experiences, true);

            // Twelve sounds for ticoPack, the pack saved with number 1.
            SoundInteractor.saveSound(pContext, "E97RX2KOZP", "mae", ticoPack, true);
            SoundInteractor.saveSound(pContext, "OhMUwrmUcq", "puravida", ticoPack, true);
            SoundInteractor.saveSound(pContext, "dy18PHMYxm", "tuanis", ticoPack, true);
            SoundInteractor.saveSound(pContext, "WXPE2LLVfa", "mejenga", ticoPack, true);
            SoundInteractor.saveSound(pContext, "inhHmT2iPr", "tapiz", ticoPack, true);
            SoundInteractor.saveSound(pContext, "GRAmVqAQTG", "diay", ticoPack, true);
            SoundInteractor.saveSound(pContext, "BTZhg7QEVg", "que_chiva", ticoPack, true);
            SoundInteractor.saveSound(pContext, "Q8ixbG6jlK", "que_gato", ticoPack, true);
            SoundInteractor.saveSound(pContext, "hqKQaDitHZ", "que_varas", ticoPack, true);
            SoundInteractor.saveSound(pContext, "dcaXRYxt17", "charita", ticoPack, true);
            SoundInteractor.saveSound(pContext, "EzkbEzGYGp", "sias_tonto", ticoPack, true);
            SoundInteractor.saveSound(pContext, "XgCDelIfKI", "tome", ticoPack, true);

            // The only sound saved with a null pack and false as its last argument, so it belongs
            // to none of the five packs.
            SoundInteractor.saveSound(pContext, "JFqkyy7Ds7", "audio_message", null, false);
        }
    }
}
