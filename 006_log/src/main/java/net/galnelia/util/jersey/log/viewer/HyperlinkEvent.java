package net.galnelia.util.jersey.log.viewer;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

/**
 * ハイパーリンクイベント
 */
public class HyperlinkEvent extends Event {
    /**
     * Fixed serialization version for this event class.
     */
    private static final long serialVersionUID = 1L;

    /** クリックイベント */
    public static EventType<HyperlinkEvent> CLICK = new EventType<>("click");

    /** リンク先のhref */
    private String href;

    /**
     * コンストラクタ
     * @param source イベントソースオブジェクト
     * @param target イベントターゲットオブジェクト
     * @param href リンク先のhref
     */
    public HyperlinkEvent(Object source, EventTarget target, String href) {
        // Every instance has type CLICK, so handlers must be registered for CLICK or one of its
        // supertypes to receive it.
        super(source, target, CLICK);
        this.href = href;
    }

    /**
     * リンク先のhrefを取得します。
     * @return リンク先のhref
     */
    public String getHref() {
        return this.href;
    }
}
