/*
 * Declares data-format constants that are told apart only by name and ordinal, with no explicit
 * codes.
 */
package kr.co.zalnevik.libanchorlive.tcp;

public class MediaData {
public enum EDataFormat {
    _dfNone, _dfKeyFrame, _dfScreen, _dfSplitData, _dfClear, _dfVoice, _dfText, _dfMessage , _dfCommand , EDataFormat, _dfSplitKeyframe,
}
}
