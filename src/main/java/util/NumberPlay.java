/*
 * Turns a number into the ordered names of the audio files that speak it, appending them to the
 * caller's list. convertNumberToFileNames uses Bangla rules when the language's suffix equals
 * MediaUtils.bangla and English rules for any other language, then picks a helper by magnitude.
 * Each scale helper splits off the leading part, recurses through convertNumberToFileNames for it,
 * adds a scale word, and recurses again for a nonzero remainder. Bangla has one file per number
 * below 100 and uses hundred, thousand, lakh and crore; English has files for 0-19 and the tens,
 * with hundred, thousand and million.
 */
package util;

import ivr.IVRLanguageRepository;

import java.util.ArrayList;
import java.util.Arrays;

public class NumberPlay {

    /**
     * Worked example, 123456: English gives
     * "1","hundred","20","3","thousand","4","hundred","50","6", while Bangla gives
     * "1","lakh","23","thousand","4","hundred","56".
     */
    public static void convertNumberToFileNames(int number, byte language, ArrayList<String> fileNameList) {

        // The suffix is looked up again on every recursive call, since each helper re-enters here.
        byte[] languagebytes = IVRLanguageRepository.getInstance().getLanguageSuffixByID(language);

        if (Arrays.equals(languagebytes, MediaUtils.bangla)) {
            if (number < 100) {
                zeroToNinetyNineBang(number, language, fileNameList);
            } else if (number < 1000) {
                hundredToNineHundredNinetyNineBang(number, language, fileNameList);
            } else if (number < 100000) {
                thousandToNinetyNineThousandBang(number, language, fileNameList);
            } else if (number < 10000000) {
                lakhToNinetyNineLakhBang(number, language, fileNameList);
            } else {
                // The crore count can itself exceed 99 and is spoken by recursion, e.g. 250000000
                // gives "25","crore".
                coreToLastBang(number, language, fileNameList);
            }
        } else {
            if (number < 20) {
                zeroTotwentyEng(number, language, fileNameList);
            } else if (number < 100) {
                twentyToninetyNineEng(number, language, fileNameList);
            } else if (number < 1000) {
                hundredToNineHundredNinetyNineEng(number, language, fileNameList);
            } else if (number < 1000000) {
                thousandToNineHundredNinetyNineThousandEng(number, language, fileNameList);
            } else {
                millionToLastEng(number, language, fileNameList);
            }
        }
    }

    private static void coreToLastBang(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 10000000;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("crore");

        // A zero remainder is skipped, so 50000000 gives "5","crore" with no trailing "0"; the
        // other scale helpers follow the same rule.
        int secondPart = number % 10000000;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }

    }

    private static void lakhToNinetyNineLakhBang(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 100000;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("lakh");

        int secondPart = number % 100000;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }
    }

    private static void thousandToNinetyNineThousandBang(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 1000;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("thousand");

        int secondPart = number % 1000;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }

    }

    private static void hundredToNineHundredNinetyNineBang(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 100;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("hundred");

        int secondPart = number % 100;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }

    }

    private static void zeroToNinetyNineBang(int number, byte language, ArrayList<String> fileNameList) {
        // One file name covers the whole 0-99 range, e.g. 56 gives "56"; an input of 0 gives "0".
        String str = "" + number;
        fileNameList.add(str);
    }

    private static void millionToLastEng(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 1000000;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("million");

        int secondPart = number % 1000000;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }

    }

    private static void thousandToNineHundredNinetyNineThousandEng(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 1000;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("thousand");

        int secondPart = number % 1000;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }

    }

    private static void hundredToNineHundredNinetyNineEng(int number, byte language, ArrayList<String> fileNameList) {

        int firstpart = number / 100;
        convertNumberToFileNames(firstpart, language, fileNameList);
        fileNameList.add("hundred");

        int secondPart = number % 100;
        if (secondPart > 0) {
            convertNumberToFileNames(secondPart, language, fileNameList);
        }

    }

    /**
     * The tens name comes first and a nonzero unit follows: 47 gives "40","7" and 40 gives only
     * "40".
     */
    private static void twentyToninetyNineEng(int number, byte language, ArrayList<String> fileNameList) {

        int firstPart = number / 10;
        int secondPart = number % 10;

        String str = "" + (firstPart * 10);
        fileNameList.add(str);
        if (secondPart > 0) {
            zeroTotwentyEng(secondPart, language, fileNameList);
        }

    }

    /**
     * Used for 0-19 and for the units digit after a tens name.
     */
    private static void zeroTotwentyEng(int number, byte language, ArrayList<String> fileNameList) {
        String str = "" + number;
        fileNameList.add(str);
    }

}
