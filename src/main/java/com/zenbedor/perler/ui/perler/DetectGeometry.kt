package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap

internal suspend fun detectGeometry(img: Bitmap): Pair<GridData, PatternRect>? {
            val analyzer = RobustGridAnalyzer()
            // Returns null when no grid or no pattern rect is found; the rect needs that grid.
            val grid = analyzer.getGridData(img) ?: return null
            val rect = analyzer.detectPatternRect(img, grid) ?: return null
            return grid to rect
        }
