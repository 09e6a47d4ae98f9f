package w1;

public interface e_2 extends e1.a_2.f_2 {

    public abstract void k();

    public abstract void n(x1.f_2 callbacks);
}
