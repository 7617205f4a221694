package kr.co.lantazo.dailyday;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 음력 날짜(yyyy-MM-dd, 그 해의 음력 월-일)를 양력 yyyy-MM-dd 로 바꾼다. 한국 음력(단기)은 ICU의 dangi 달력을 쓴다.
 */
public class SolarToLunar {

    // 단기 연도 = 서기 연도 + 2333
    private static final int DANGI_YEAR_OFFSET = 2333;

    public String solarToLunar(String date) {
        String[] ymd = date.split("-");
        Calendar lunar = Calendar.getInstance(new ULocale("ko_KR@calendar=dangi"));
        lunar.clear();
        lunar.set(Calendar.EXTENDED_YEAR, Integer.parseInt(ymd[0]) + DANGI_YEAR_OFFSET);
        lunar.set(Calendar.MONTH, Integer.parseInt(ymd[1]) - 1);
        lunar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lunar.getTime());
    }
}
