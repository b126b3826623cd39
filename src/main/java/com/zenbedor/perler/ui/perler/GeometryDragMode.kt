package com.zenbedor.perler.ui.perler

/**
 * File-private, so no code outside this file can refer to these modes.
 */
private enum class GeometryDragMode {
    None,
    PanImage,
    MoveGrid,
    ResizeGrid,
    MoveRect,
    Left,
    Right,
    Top,
    Bottom,
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}
